attribute vec4 a_position;
attribute vec2 a_texCoords;
uniform mat4 u_PMatrix;
uniform mat4 u_VMatrix;
varying vec2 v_texCoords;
void main() {
    gl_Position = u_PMatrix * u_VMatrix * a_position;
    v_texCoords = a_texCoords;
}
