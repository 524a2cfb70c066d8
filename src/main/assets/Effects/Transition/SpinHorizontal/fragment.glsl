precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float u_Flip;
uniform float u_Lighten;
uniform int u_TxIndex;
varying vec2 v_texCoords;
void main() {
    vec2 t = u_Flip < 0.0 ? vec2(1.0 - v_texCoords.x, v_texCoords.y) : v_texCoords;
    vec4 c = u_TxIndex == 0 ? texture2D(u_texture0, t) : texture2D(u_texture1, t);
    gl_FragColor = vec4(c.rgb * u_Lighten, c.a);
}
