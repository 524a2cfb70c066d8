precision mediump float;
uniform sampler2D u_texture0;
uniform float translateOption;
uniform float translate;
uniform float scaleOffset;
uniform float scaleRange;
uniform float fProgress;
varying vec2 v_texCoords;
void main() {
    float scale = scaleOffset + scaleRange * fProgress;
    float option = mod(translateOption, 4.0);
    vec2 dir = option < 1.0 ? vec2(1.0, 0.0) : option < 2.0 ? vec2(-1.0, 0.0) : option < 3.0 ? vec2(0.0, 1.0) : vec2(0.0, -1.0);
    vec2 t = (v_texCoords - 0.5) * scale + 0.5 + dir * translate * (fProgress - 0.5);
    gl_FragColor = texture2D(u_texture0, clamp(t, 0.0, 1.0));
}
