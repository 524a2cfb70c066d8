attribute vec2 a_position;
attribute vec2 a_texCoords;
attribute float a_Threshold;
uniform mat4 u_PMatrix;
uniform mat4 u_VMatrix;
varying vec2 v_texCoords;
varying float v_threshold;
void main() {
    gl_Position = u_PMatrix * u_VMatrix * vec4(a_position, 0.0, 1.0);
    v_texCoords = a_texCoords;
    v_threshold = a_Threshold;
}
