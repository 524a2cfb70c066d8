precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
varying vec2 v_texCoords;
void main() {
    vec2 t = vec2(v_texCoords.x + fProgress, v_texCoords.y);
    gl_FragColor = t.x < 1.0 ? texture2D(u_texture0, t) : texture2D(u_texture1, v_texCoords);
}
