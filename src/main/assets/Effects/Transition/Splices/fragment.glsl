precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
varying vec2 v_texCoords;
void main() {
    float band = mod(floor(v_texCoords.y * 8.0), 2.0);
    float x = band > 0.5 ? v_texCoords.x : 1.0 - v_texCoords.x;
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), step(x, fProgress));
}
