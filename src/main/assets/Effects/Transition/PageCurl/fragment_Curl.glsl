precision mediump float;
uniform sampler2D u_texture0;
uniform sampler2D u_texture1;
varying vec2 v_texCoords;
varying float v_shade;
void main() {
    vec4 c = texture2D(u_texture0, v_texCoords);
    gl_FragColor = vec4(c.rgb * v_shade, c.a);
}
