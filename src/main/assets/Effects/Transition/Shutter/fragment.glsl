precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
uniform float fSliceRange;
varying vec2 v_texCoords;
void main() {
    float slice = fract(v_texCoords.x / max(fSliceRange, 0.01));
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), step(slice, fProgress));
}
