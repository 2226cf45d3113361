// Water surface: passes world position and texture coordinate to the fragment shader.
uniform mat4 u_ModelMatrix;
uniform mat4 u_mViewProectionMatrix;

attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;

void main()
{
    vec4 worldPosition = u_ModelMatrix * a_Position;
    v_WorldPosition = worldPosition.xyz;
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_mViewProectionMatrix * worldPosition;
}
