precision mediump float;
uniform sampler2D u_texture0;
uniform float u_fBlockCountX;
uniform int u_nBlockSizeX;
uniform float u_fBlockSizeX;
uniform float u_fPixelSizeX;
varying vec2 v_texCoords;
void main() {
    float start = floor(gl_FragCoord.x) * u_fBlockSizeX;
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 