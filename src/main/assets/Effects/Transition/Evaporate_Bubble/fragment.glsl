precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
uniform sampler2D ftexture;
varying vec2 v_texCoords;
void main() {
    float m = texture2D(ftexture, v_texCoords).r;
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), smoothstep(m - 0.1, m + 0.1, fProgress * 1.2 - 0.1));
}
