precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
uniform float fProgress;
uniform float u_Ratio;
varying vec2 v_texCoords;
void main() {
    vec2 d = (v_texCoords - 0.5) * vec2(u_Ratio, 1.0);
    float a = (atan(d.x, -d.y) + 3.14159265) / 6.2831853;
    gl_FragColor = mix(texture2D(u_texture0, v_texCoords), texture2D(u_texture1, v_texCoords), step(a, fProgress));
}
