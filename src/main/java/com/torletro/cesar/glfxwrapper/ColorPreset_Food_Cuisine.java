/*
 * Configures a ColorPreset for the lookup table basePath + "/food_cuisine", marked encoded and 3D,
 * with a null table array, PRE_WHITEN pre-processing and POST_VIGNETTE post-processing.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class ColorPreset_Food_Cuisine extends ColorPreset {
    public ColorPreset_Food_Cuisine(Map<String, Object> obj) {
        super(obj);
    }

    public void setEffectParameter(){
        m_table_name = mGLFX.basePath + "/food_cuisine";
        m_table_array = null;
        m_table_lookup_mode = TableMode.TABLE_3D;
        m_is_table_encoded = true;
        m_pre_process_mode = PreProcessMode.PRE_WHITEN;
        m_post_process_mode = PostProcessMode.POST_VIGNETTE;
    }
}
