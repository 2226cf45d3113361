// Textured mesh with lighting: passes world position and world normal to the fragment shader.
uniform mat4 u_ModelMatrix;
uniform mat4 u_mViewProectionMatrix;

attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
attribute vec3 a_Normal;

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

void main()
{
    vec4 worldPosition = u_ModelMatrix * a_Position;
    v_WorldPosition = worldPosition.xyz;
    v_Normal = (u_ModelMatrix * vec4(a_Normal, 0.0)).xyz;
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_mViewProectionMatrix * worldPosition;
}
