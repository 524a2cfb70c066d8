attribute vec4 a_position;
attribute vec2 a_texCoords;
attribute vec4 a_color;
uniform mat4 u_PMatrix;
uniform mat4 u_VMatrix;
varying vec2 v_texCoords;
varying vec4 v_color;
void main() {
    gl_Position = u_PMatrix * u_VMatrix * a_position;
    v_texCoords = a_texCoords;
    v_color = a_color;
}
