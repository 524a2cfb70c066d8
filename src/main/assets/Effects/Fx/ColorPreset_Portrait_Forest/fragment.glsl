precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_Tint;
varying vec2 v_texCoords;
void main() {
    vec4 c = texture2D(u_texture0, v_texCoords);
    float grey = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(mix(c.rgb, grey * u_Tint.rgb * 1.4, u_Tint.a), c.a);
}
