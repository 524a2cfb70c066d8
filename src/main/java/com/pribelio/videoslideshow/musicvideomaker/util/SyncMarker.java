/*
 * Holds a maxId and lastModified pair read from a JSON object. Construction fails with
 * JSONException if either field is missing or can't be read as a long.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncMarker
{
    public final long lastModified;
    public final long maxId;

    public SyncMarker(JSONObject jsonobject)
        throws JSONException
    {
        maxId = jsonobject.getLong("maxId");
        lastModified = jsonobject.getLong("lastModified");
    }
}
