precision mediump float;
uniform sampler2D u_texture0;
uniform float u_fBlockCountY;
uniform int u_nBlockSizeY;
uniform float u_fBlockSizeY;
uniform float u_fPixelSizeY;
varying vec2 v_texCoords;
void main() {
    float start = floor(gl_FragCoord.y) * u_fBlockSizeY;
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 