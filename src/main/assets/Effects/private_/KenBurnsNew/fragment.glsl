precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_Region;
varying vec2 v_texCoords;
void main() {
    gl_FragColor = texture2D(u_texture0, mix(u_Region.xy, u_Region.zw, v_texCoords));
}
