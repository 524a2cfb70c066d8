precision mediump float;
uniform sampler2D u_texture0;
uniform float u_Brightness;
uniform float u_Contrast;
uniform float u_Saturation;
varying vec2 v_texCoords;
void main() {
    vec4 c = texture2D(u_texture0, v_texCoords);
    vec3 rgb = c.rgb + u_Brightness * 0.5;
    rgb = (rgb - 0.5) * (1.0 + u_Contrast) + 0.5;
    float grey = dot(rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(clamp(mix(vec3(grey), rgb, 1.0 + u_Saturation), 0.0, 1.0), c.a);
}
