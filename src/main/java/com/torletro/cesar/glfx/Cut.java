/*
 * Reads the effect catalogue out of the app's assets into maps that the caller owns. loadEffects
 * walks the category and name folders through list, reads each definition with readText and builds
 * it with parse, which calls wrapperClass once and parseParam once per entry of "params".
 * loadGlfxEffects walks the same two folder levels but reads no file and only records each
 * folder's path. The class keeps no state of its own, so the two loaders can be called in any
 * order.
 */
package com.torletro.cesar.glfx;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torletro.cesar.glrender.GLFilter;
import com.torletro.cesar.param.BooleanParam;
import com.torletro.cesar.param.BoundingBoxParam;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.Keyframe;
import com.torletro.cesar.param.KeyframeListParam;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.PositionParam;
import com.torletro.cesar.param.SelectionParam;
import com.torletro.cesar.param.TextureParam;
import com.torletro.util.IoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Loads the effect catalogue from the assets: each folder Effects/&lt;category&gt;/&lt;name&gt;/
 * holds one effect, defined by its effect.json next to its shaders and images. The effect is drawn
 * by the class com.torletro.cesar.glfxwrapper.&lt;name&gt; when there is one.
 *
 * <p>effect.json: {"label", "author" (aspect tag of titles), "enabled" (default true), "params":
 * [{"name", "type" (a ParamType label), "uniform", "mode" ("UNIFORM" or default),
 * "interpolator" (InterpolatorType name), "label", "locked", "persistent", and by type: FLOAT and
 * INT "value", "scale", "offset", "min", "max"; COLOR "argb" [a, r, g, b] (0-255); BOOLEAN
 * "value"; SELECTION "value" (index), "options"; POSITION "x", "y"; BOUNDINGBOX "minX", "minY",
 * "maxX", "maxY"; KEYFRAMELIST "keyframes" [[time, x, y], ...]; TEXTURE "asset" (an image of the
 * effect's folder, such as "texture.png")}]}.
 */
public final class Cut {
    private static final String TAG = "GlfxLoader";
    static final String ROOT = "Effects";
    static final String DEFINITION = "effect.json";
    private static final String WRAPPER_PACKAGE = "com.torletro.cesar.glfxwrapper.";

    /**
     * All members are static, so the class is never instantiated.
     */
    private Cut() {
    }

    /**
     * Fills effects[category][name] with the definition of every effect folder. A folder whose
     * definition cannot be read is logged and left out.
     */
    public static void loadEffects(Context context, HashMap<String, HashMap<String, EffectDefinition>> effects) {
        AssetManager assets = context.getAssets();
        for (String category : list(assets, ROOT)) {
            HashMap<String, EffectDefinition> byName = new HashMap<String, EffectDefinition>();
            for (String name : list(assets, ROOT + "/" + category)) {
                String folder = ROOT + "/" + category + "/" + name;
                try {
                    // Any failure skips only this folder: IOException when effect.json is missing,
                    // JSONException for bad JSON or an unknown param type, and RuntimeException
                    // for errors raised while building the definition or its params. The
                    // category's other effects are still loaded.
                    byName.put(name, parse(context, category, name, folder, readText(assets, folder + "/" + DEFINITION)));
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.e(TAG, "loadEffects: " + folder, e);
                }
            }
            // The category is stored even when every folder in it failed, leaving an empty map,
            // and put replaces any entry the caller already had for that category.
            effects.put(category, byName);
        }
    }

    /**
     * Fills effects[category][name] with the folder of every effect.
     */
    public static void loadGlfxEffects(Context context, HashMap<String, HashMap<String, GlfxEffect>> effects) {
        AssetManager assets = context.getAssets();
        for (String category : list(assets, ROOT)) {
            HashMap<String, GlfxEffect> byName = new HashMap<String, GlfxEffect>();
            for (String name : list(assets, ROOT + "/" + category)) {
                // Since nothing is read here, a folder without a valid effect.json still gets an
                // entry, unlike in loadEffects.
                byName.put(name, new GlfxEffect(category, name, ROOT + "/" + category + "/" + name));
            }
            effects.put(category, byName);
        }
    }

    /**
     * Names of the folders directly under path. Some asset managers list the files of the whole
     * tree, as paths relative to path; those count by their first folder.
     */
    private static Set<String> list(AssetManager assets, String path) {
        // The TreeSet sorts the names and merges duplicates. For example, "Blur/effect.json" and
        // "Blur/shader.frag" both reduce to "Blur", which is added once.
        Set<String> folders = new TreeSet<String>();
        try {
            String[] names = assets.list(path);
            // A null result counts as empty. After an IOException the set is returned with
            // whatever was added before the failure.
            for (int i = 0; names != null && i < names.length; i++) {
                int slash = names[i].indexOf('/');
                folders.add(slash < 0 ? names[i] : names[i].substring(0, slash));
            }
        } catch (IOException e) {
            Log.e(TAG, "list: " + path, e);
        }
        return folders;
    }

    private static String readText(AssetManager assets, String path) throws IOException {
        InputStream in = assets.open(path);
        // The finally block closes the stream even when reading throws.
        try {
            return IoUtil.readText(in);
        } finally {
            in.close();
        }
    }

    static EffectDefinition parse(Context context, String category, String name, String folder, String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The label falls back to the folder name, author is null when absent, and enabled
        // defaults to true. category and name are each passed twice, once for each of two
        // constructor slots.
        EffectDefinition definition = new EffectDefinition(name, json.optString("label", name), category,
                context.getPackageName(), category, context.getResources(), wrapperClass(name), folder, name,
                json.optString("author", null), json.optBoolean("enabled", true));
        JSONArray params = json.optJSONArray("params");
        // An absent "params" gives a definition with no params. A single bad entry throws out of
        // parse, so loadEffects drops the whole effect.
        for (int i = 0; params != null && i < params.length(); i++) {
            definition.addParam(parseParam(params.getJSONObject(i), definition));
        }
        return definition;
    }

    private static Class<? extends GLFilter> wrapperClass(String name) {
        try {
            // asSubclass throws ClassCastException when a class with that name exists but is not a
            // GLFilter, so that case also yields null.
            return Class.forName(WRAPPER_PACKAGE + name).asSubclass(GLFilter.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            // drawn by a plain EffectBase
            return null;
        }
    }

    private static Param parseParam(JSONObject json, EffectDefinition definition) throws JSONException {
        String type = json.getString("type");
        Param.ParamType paramType = Param.ParamType.parse(type);
        // ParamType.parse returns null for an unknown label, and turning that into a JSONException
        // makes the effect's folder be skipped.
        if (paramType == null) {
            throw new JSONException("unknown param type " + type);
        }
        int code = paramType.typeCode;
        Param param;
        switch (paramType) {
            case FLOAT: {
                FloatParam p = new FloatParam((float) json.optDouble("scale", 1), (float) json.optDouble("offset", 0),
                        (float) json.optDouble("value", 0), code);
                // min and max are read with getInt, so they are stored as whole numbers even for a
                // FLOAT param.
                if (json.has("min")) {
                    p.minValue = json.getInt("min");
                }
                if (json.has("max")) {
                    p.maxValue = json.getInt("max");
                }
                param = p;
                break;
            }
            case INT: {
                IntParam p = new IntParam(json.optInt("scale", 1), json.optInt("offset", 0), json.optInt("value", 0), code);
                if (json.has("min")) {
                    p.minValue = json.getInt("min");
                }
                if (json.has("max")) {
                    p.maxValue = json.getInt("max");
                }
                param = p;
                break;
            }
            case COLOR: {
                // The array must hold at least four numbers in the order a, r, g, b, or getInt
                // throws.
                JSONArray argb = json.getJSONArray("argb");
                param = new ColorParam(argb.getInt(0), argb.getInt(1), argb.getInt(2), argb.getInt(3), code);
                break;
            }
            case BOOLEAN:
                // A missing "value" gives false.
                param = new BooleanParam(json.optBoolean("value"), code);
                break;
            case SELECTION: {
                JSONArray options = json.getJSONArray("options");
                String[] values = new String[options.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = options.getString(i);
                }
                // The selected index defaults to 0 and is not checked against the number of
                // options.
                param = new SelectionParam(json.optInt("value", 0), values, code);
                break;
            }
            case POSITION:
                param = new PositionParam((float) json.getDouble("x"), (float) json.getDouble("y"), code);
                break;
            case BOUNDINGBOX:
                // The constructor takes the bounds as maxY, maxX, minY, minX, which is the reverse
                // of the order in which they are listed in effect.json.
                param = new BoundingBoxParam((float) json.getDouble("maxY"), (float) json.getDouble("maxX"),
                        (float) json.getDouble("minY"), (float) json.getDouble("minX"), code);
                break;
            case KEYFRAMELIST: {
                KeyframeListParam p = new KeyframeListParam();
                JSONArray keyframes = json.getJSONArray("keyframes");
                for (int i = 0; i < keyframes.length(); i++) {
                    JSONArray k = keyframes.getJSONArray(i);
                    // Each keyframe must be an array of at least three numbers, read as time, x
                    // and y.
                    p.addKeyframe(new Keyframe((float) k.getDouble(0), (float) k.getDouble(1), (float) k.getDouble(2)));
                }
                param = p;
                break;
            }
            case TEXTURE: {
                TextureParam p = new TextureParam(definition.resources, definition.resourceName);
                // The "asset" name is resolved relative to the definition's basePath, so a bare
                // file name refers to a file in that folder.
                p.assetPath = definition.basePath + "/" + json.getString("asset");
                param = p;
                break;
            }
            default:
                // This case is reached only by a ParamType that has no case above.
                throw new JSONException("param type " + type + " is not defined in effect.json");
        }
        // The shared fields are set after the switch for every type. "name" is required (getString
        // throws), the other text fields become null when absent, and locked and persistent
        // default to false.
        param.setName(json.getString("name"));
        param.setUniformName(json.optString("uniform", null));
        param.setMode(Param.ParamMode.parse(json.optString("mode", null)));
        param.setInterpolatorName(json.optString("interpolator", null));
        param.label = json.optString("label", null);
        param.setLocked(json.optBoolean("locked"));
        param.setPersistent(json.optBoolean("persistent"));
        return param;
    }
}
