/*
 * Parses the font catalogue reply into one FontInfo per element of the "fonts" array, in array
 * order. On a non-OK status fonts stays null. A missing "fonts" array throws JSONException out of
 * the constructor.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;

public final class FontListResponse extends BaseResponse {
    public ArrayList<FontInfo> fonts = null;

    /**
     * Builds a response whose fonts list is null, without parsing any entity.
     */
    public FontListResponse() {
        
    }
    
    public FontListResponse(HttpEntity entity) throws IOException, JSONException {
        super(entity);

        if (status != ApiStatus.OK) {
            fonts = null;
            return;
        }
        else {
            JSONArray itemArray = json.getJSONArray("fonts");
            int itemsCount = itemArray.length();

            fonts = new ArrayList<FontInfo>(itemsCount);
            for (int i = 0; i < itemArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) itemArray.get(i);
                    FontInfo fontInfo = new FontInfo();
                    fontInfo.fontFileName = jsonObject.getString("fontId");
                    // fontId is taken from the "name" key and then used to look up displayName in
                    // NAME_ALIASES.
                    fontInfo.fontId = jsonObject.getString("name");
                    fontInfo.fontPath = jsonObject.getString("url");
                    fontInfo.displayName = FontInfo.NAME_ALIASES.get(fontInfo.fontId);
                    fonts.add(fontInfo);
                }
                catch (Exception exception) {
                    // A bad element adds null rather than being skipped, so fonts keeps the
                    // array's length and positions: a 3-element array whose second entry lacks
                    // "url" gives [font, null, font], and readers must check for null.
                    fonts.add(null);
                }
            }
        }
    }
}
