precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform int u_TxIndex;
varying vec2 v_texCoords;
void main() {
    vec4 c = u_TxIndex == 0 ? texture2D(u_texture0, v_texCoords) : texture2D(u_texture1, v_texCoords);
    gl_FragColor = c;
}
