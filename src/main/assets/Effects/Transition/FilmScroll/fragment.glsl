precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
uniform sampler2D filmMask;
varying vec2 v_texCoords;
void main() {
    vec2 t = vec2(v_texCoords.x, fract(v_texCoords.y + fProgress));
    vec4 c = fProgress < 0.5 ? texture2D(u_texture0, t) : texture2D(u_texture1, t);
    gl_FragColor = c * texture2D(filmMask, v_texCoords).r;
}
