precision mediump float;
uniform sampler2D u_texture0;
uniform float u_fMosaicBufferMappingX;
uniform float u_fMosaicBufferMappingY;
uniform float u_fBKG_R;
uniform float u_fBKG_G;
uniform float u_fBKG_B;
uniform float u_fBKG_A;
varying vec2 v_texCoords;
void main() {
    vec4 c = texture2D(u_texture0, v_texCoords * vec2(u_fMosaicBufferMappingX, u_fMosaicBufferMappingY));
    gl_FragColor = vec4(mix(c.rgb, vec3(u_fBKG_R, u_fBKG_G, u_fBKG_B), u_fBKG_A * (1.0 - c.a)), 1.0);
}
