package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Colour preset: maps each colour of the input through the preset's colour table. A subclass
 * names its table in setEffectParameter(). An encoded table is a PNG in the effect's folder
 * holding a 3D table of N x N x N colours as N slices of N x N side by side (blue picks the
 * slice, red the column, green the row). The shader reads it as u_lut; u_Whiten and u_Vignette
 * switch the whiten pre-step and the vignette post-step.
 */
public class ColorPreset extends EffectBase {
    private static final String TAG = ColorPreset.class.getSimpleName();

    public enum TableMode {
        TABLE_3D
    }

    public enum PreProcessMode {
        PRE_WHITEN
    }

    public enum PostProcessMode {
        POST_NORMAL,
        POST_VIGNETTE
    }

    /**
     * Asset path of the table, without extension.
     */
    protected String m_table_name = null;
    /**
     * A table given in code instead of a file; no preset has one.
     */
    protected float[] m_table_array = null;
    protected TableMode m_table_lookup_mode = TableMode.TABLE_3D;
    protected boolean m_is_table_encoded = true;
    protected PreProcessMode m_pre_process_mode = null;
    protected PostProcessMode m_post_process_mode = PostProcessMode.POST_NORMAL;

    private final int[] mTableTexture = { 0 };

    public ColorPreset(Map<String, Object> map) {
        super(map);
        mGLShapeList.add(croppedPlane());
    }

    /**
     * Names the table and the pre and post steps.
     */
    public void setEffectParameter() {
    }

    @Override
    public void init(Map<String, Object> args) {
        super.init(args);
        setEffectParameter();
        Bitmap table = loadTable();
        if (table != null) {
            GLES20.glGenTextures(1, mTableTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTableTexture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, table, 0);
            table.recycle();
            GLLog.checkGlError("load table %s", m_table_name);
        }
    }

    /**
     * Decodes the encoded table from the assets; null without one.
     */
    private Bitmap loadTable() {
        if (!m_is_table_encoded || m_table_name == null || mGLFX.resources == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = mGLFX.resources.getAssets().open(m_table_name);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "loadTable: " + m_table_name, e);
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    @Override
    protected void setUniforms(int program) {
        attach2DTex(program, "u_lut", mTableTexture[0]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_Whiten"), m_pre_process_mode == PreProcessMode.PRE_WHITEN ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_Vignette"), m_post_process_mode == PostProcessMode.POST_VIGNETTE ? 1f : 0f);
    }

    @Override
    public void release() {
        if (mTableTexture[0] != 0) {
            GLES20.glDeleteTextures(1, mTableTexture, 0);
            mTableTexture[0] = 0;
        }
        super.release();
    }
}
