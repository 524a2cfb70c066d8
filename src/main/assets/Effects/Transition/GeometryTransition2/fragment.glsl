precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform sampler2D u_textureMask;
uniform int u_Type;
uniform float u_ScaleX;
uniform float u_ScaleY;
uniform float u_TransX;
uniform float u_TransY;
uniform float u_Rotate;
uniform float u_TxOpacity;
uniform float u_ViewRatio;
varying vec2 v_texCoords;
void main() {
    vec2 p = (v_texCoords - 0.5 - vec2(u_TransX, u_TransY)) * vec2(u_ViewRatio, 1.0);
    p = mat2(cos(u_Rotate), sin(u_Rotate), -sin(u_Rotate), cos(u_Rotate)) * p;
    vec2 t = p / vec2(u_ScaleX * u_ViewRatio, u_ScaleY) + 0.5;
    vec4 c = u_Type == 0 ? texture2D(u_texture0, t) : u_Type == 1 ? texture2D(u_texture1, t) : texture2D(u_textureMask, v_texCoords);
    gl_FragColor = vec4(c.rgb, c.a * u_TxOpacity);
}
