precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_lut;
uniform float u_Whiten;
uniform float u_Vignette;
varying vec2 v_texCoords;
void main() {
    vec4 c = texture2D(u_texture0, v_texCoords);
    vec3 rgb = mix(c.rgb, c.rgb * 0.9 + 0.1, u_Whiten);
    float b = clamp(rgb.b, 0.0, 1.0) * 7.0;
    float s0 = floor(b);
    float s1 = min(s0 + 1.0, 7.0);
    vec2 rg = clamp(rgb.rg, 0.0, 1.0) * 7.0 / 8.0 + 0.5 / 8.0;
    vec3 c0 = texture2D(u_lut, vec2((s0 + rg.r) / 8.0, rg.g)).rgb;
    vec3 c1 = texture2D(u_lut, vec2((s1 + rg.r) / 8.0, rg.g)).rgb;
    rgb = mix(c0, c1, b - s0);
    float v = 1.0 - u_Vignette * smoothstep(0.3, 0.75, length(v_texCoords - 0.5));
    gl_FragColor = vec4(rgb * v, c.a);
}
