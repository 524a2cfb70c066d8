/*
 * Configures a ColorPreset for the lookup table basePath + "/artistic_ink", marked encoded and 3D,
 * with a null table array, PRE_WHITEN pre-processing and POST_NORMAL post-processing.
 */
package com.torletro.cesar.glfxwrapper;

import java.util.Map;

public class ColorPreset_Artistic_Ink extends ColorPreset {
    public ColorPreset_Artistic_Ink(Map<String, Object> obj) {
        super(obj);
    }

    public void setEffectParameter(){
        m_table_name = mGLFX.basePath + "/artistic_ink";
        m_table_array = null;
        m_table_lookup_mode = TableMode.TABLE_3D;
        m_is_table_encoded = true;
        m_pre_process_mode = PreProcessMode.PRE_WHITEN;
        m_post_process_mode = PostProcessMode.POST_NORMAL;
    }
}
