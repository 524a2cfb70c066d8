/*
 * Configures a color-table preset: an encoded 3D lookup table at scenery_dawn under the effect
 * base path, no in-memory table array, whitening before the lookup and normal post-processing
 * after.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class ColorPreset_Scenery_Dawn extends ColorPreset
{
    public ColorPreset_Scenery_Dawn(Map<String, Object> param)
    {
        super(param);
    }

    @Override
    public void setEffectParameter() {
        m_table_name = mGLFX.basePath + "/scenery_dawn";
        m_table_array = null;
        m_table_lookup_mode = TableMode.TABLE_3D;
        m_is_table_encoded = true;
        m_pre_process_mode = PreProcessMode.PRE_WHITEN;
        m_post_process_mode = PostProcessMode.POST_NORMAL;
    }
}
