precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
varying vec2 v_texCoords;
void main() {
    gl_FragColor = texture2D(u_texture1, v_texCoords);
}
