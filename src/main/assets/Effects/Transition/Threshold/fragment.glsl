precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
varying vec2 v_texCoords;
void main() {
    float l = dot(texture2D(u_texture0, v_texCoords).rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), step(l, fProgress));
}
