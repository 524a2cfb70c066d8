precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
uniform float fCompareRange;
uniform sampler2D u_masktexture;
varying vec2 v_texCoords;
void main() {
    float m = texture2D(u_masktexture, v_texCoords).r;
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), smoothstep(m - fCompareRange, m + fCompareRange, fProgress));
}
