attribute vec4 a_position;
attribute vec2 a_texCoords;
uniform mat4 u_PMatrix;
uniform mat4 u_VMatrix;
uniform float fProgress;
varying vec2 v_texCoords;
varying float v_shade;
void main() {
    vec4 p = a_position;
    float edge = 1.0 - 2.5 * fProgress;
    float d = max(p.x + p.y * 0.25 - edge, 0.0);
    p.z = 0.5 * d * d;
    p.x -= 0.3 * d * d;
    v_shade = 1.0 - 0.5 * min(d, 1.0);
    gl_Position = u_PMatrix * u_VMatrix * p;
    v_texCoords = a_texCoords;
}
