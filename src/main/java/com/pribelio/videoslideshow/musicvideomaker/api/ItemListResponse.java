/*
 * Parses one page of sticker items into StickerEntry objects. It accepts two reply shapes: a list
 * under resultList[0].items, or a list under a top-level itemList. On a non-OK status items stays
 * null. Elements that fail to parse are dropped, so the list can be shorter than the array.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;
import com.pribelio.videoslideshow.musicvideomaker.util.StickerEntry;

public final class ItemListResponse extends BaseResponse {
    public ArrayList<StickerEntry> items = null;

    public ItemListResponse() {
        
    }
    
    public ItemListResponse(HttpEntity entity) throws IOException, JSONException {
        super(entity);

        if (status != ApiStatus.OK) {
            items = null;
            return;
        }
        else {
            JSONObject responseObj = null;
            JSONArray itemArray = null;
            // Only the first element of resultList is read; an empty resultList makes
            // getJSONObject(0) throw, failing the whole constructor.
            if (json.has("resultList")) {
                JSONArray jsonArray = json.getJSONArray("resultList");
                responseObj = jsonArray.getJSONObject(0);
                itemArray = responseObj.getJSONArray("items");
            }
            else {
                responseObj = json;
                itemArray = responseObj.getJSONArray("itemList");
            }
            // Used only as the initial capacity; the loop below re-reads the length.
            int itemsCount = itemArray.length();

            items = new ArrayList<StickerEntry>(itemsCount);
            for (int i = 0; i < itemArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) itemArray.get(i);
                    StickerEntry stickerEntry = new StickerEntry();
                    
                    stickerEntry.guid = jsonObject.getString("guid");
                    // refGUID is optional and left null when absent.
                    stickerEntry.refGuid = jsonObject.has("refGUID") ? jsonObject.getString("refGUID") : null;
                    stickerEntry.name = jsonObject.getString("name");
                    stickerEntry.downloadUrl = jsonObject.getString("downloadURL");
                    stickerEntry.thumbnailUrl = jsonObject.getString("thumbnailURL");
                    // A missing or non-numeric mkId throws and drops the whole entry.
                    stickerEntry.mkId = jsonObject.getLong("mkId");
                    // for inapp purchase
                    if (jsonObject.has("iapItemId")) {
                        stickerEntry.iapItemId = jsonObject.getString("iapItemId");
                    }
                    else {
                        // An empty string, not null, marks an item with no in-app purchase id.
                        stickerEntry.iapItemId = "";
                    }
                    if (jsonObject.has("animate")) {
                        stickerEntry.animate = jsonObject.getBoolean("animate");
                    }else{
                        stickerEntry.animate = false;
                    }
                    
                    // Added only after every required field parsed, so no half-filled entry gets
                    // in; 20 elements with one lacking "guid" give 19 items.
                    items.add(stickerEntry);
                }
                catch (Exception exception) {
                    // Skip error entry.
                }
            }
        }
    }
}
