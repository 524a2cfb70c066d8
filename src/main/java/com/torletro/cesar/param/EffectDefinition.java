package com.torletro.cesar.param;

import android.content.res.Resources;

import com.torletro.cesar.glrender.GLFilter;

import com.torletro.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Definition of an GLFX effect.
 */
public class EffectDefinition implements Cloneable {
    private static final String TAG = EffectDefinition.class.getSimpleName();

    /**
     * Internal resource name for current {@link EffectDefinition}.
     */
    public String resourceName = null;
    /**
     * Display label for this effect.
     */
    public String label = null;
    public String description = null;
    /**
     * Package name of this GLFX definition.
     */
    private String packageName = null;
    /**
     * GLFX package name.
     */
    private String fxPackage = null;
    /**
     * Base path inside assets or apk.
     */
    public String basePath = null;
    /**
     * GLFX directory name.
     */
    private String fxDirectory = null;
    public String author = null;
    /**
     * Class of effect.
     */
    public Class<? extends GLFilter> effectClass = null;
    public Resources resources = null;
    /**
     * Params are keyed by name in insertion order, so getParamNames and clone keep the order in
     * which params were added.
     */
    public LinkedHashMap<String, Param> params = new LinkedHashMap<String, Param>();
    /**
     * Enable this effect or not.
     */
    public final boolean enabled;

    /**
     * Instantiates a new effect definition.
     *
     * @param resourceName   the internal resource name for GLFX effect
     * @param label          the display label for effect
     * @param description    the description for this effect
     * @param packageName    the package name for GLFX effect
     * @param fxPackage      the GLFX package name
     * @param resources      the resource object
     * @param effectClass    the effect class
     * @param basePath       the base path inside asset or apk
     * @param fxDirectory    the GLFX directory name
     * @param author         the author for this effect
     * @param enabled        the enable flag for this effect
     */
    public EffectDefinition(String resourceName, String label, String description, String packageName, String fxPackage,
            Resources resources, Class<? extends GLFilter> effectClass, String basePath, String fxDirectory,
            String author, boolean enabled) {
        super();
        this.resourceName = resourceName;
        this.label = label;
        this.description = description;
        this.packageName = packageName;
        this.fxPackage = fxPackage;
        this.resources = resources;
        this.effectClass = effectClass;
        this.basePath = basePath;
        this.fxDirectory = fxDirectory;
        this.author = author;
        this.enabled = enabled;
    }

    /**
     * Resolve the display name by resource name in its own package.
     *
     * @return the display name for this effect
     */
    public String getLocalizedName() {
        // Falls back to the resource name when there are no Resources or no string with that name
        // in packageName, where getIdentifier returns 0.
        String r = resourceName;

        if (resources != null) {
            int resId = resources.getIdentifier(resourceName, "string", packageName);
            if (resId != 0) {
                r = resources.getString(resId);
            }
        }

        return r;
    }

    /**
     * Gets file path.
     *
     * @param path relative path in metadata file
     * @return file path been resolved
     */
    public String resolveFile(String path) {
        // basePath and path are joined with the platform separator before resolving.
        return ResourceUtils.resolvePath(resources, this.basePath + File.separator + path);
    }

    /**
     * Gets file path.
     *
     * @param path relative path in metadata file
     * @return file path been resolved
     */
    public String resolveAsset(String path) {
        return ResourceUtils.resolvePath(resources, this.basePath + File.separator + path);
    }

    /**
     * Reads a text file of this effect's folder in the assets, such as a shader.
     *
     * @param file file name inside the folder
     * @return the text, or null when it cannot be read
     */
    public final String loadShaderCode(String file) {
        if (resources == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = resources.getAssets().open(basePath + "/" + file);
            return IoUtil.readText(in);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Insert a parameter as default.
     *
     * @param param the param
     */
    public final void addParam(Param param) {
        // A null param is ignored. A param with an existing name replaces the earlier one and
        // keeps its original position in the order.
        if (param != null) {
            params.containsKey(param.getName());
            params.put(param.getName(), param);
        }
    }

    /**
     * Fetch parameter names that been register.
     *
     * @return the param names
     */
    public final List<String> getParamNames() {
        // Returns a new list, so changes to it do not touch params.
        List<String> unnamedParams = new ArrayList<String>(params.keySet());
        return unnamedParams;
    }

    /**
     * Fetch a parameter by its unique name.
     *
     * @param uniqueName the unique param name
     * @return the param
     */
    public final Param getParam(String uniqueName) {
        // Returns null for an unknown name.
        Param p = params.get(uniqueName);
        return p;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone is shallow: strings, resources and effectClass stay shared. Params are
        // rebuilt from copies so that edits on the copy do not reach this definition.
        EffectDefinition copyEffect = (EffectDefinition) super.clone();

        // make deep clone for params
        copyEffect.params = new LinkedHashMap<String, Param>();
        for (Param p : params.values()) {
            Param copyParam = p.copy();
            copyEffect.params.put(p.getName(), copyParam);
        }

        return copyEffect;
    }

    /**
     * Copy effect definition.
     *
     * @return the copied effect definition
     */
    public final EffectDefinition copy() {
        // Returns null only if clone throws. Object.clone does not throw this for a class that
        // implements Cloneable.
        EffectDefinition a = null;
        try {
            a = (EffectDefinition) clone();
        }
        catch (CloneNotSupportedException e) {
            // just skip this
        }

        return a;
    }

}
