// Point sprites placed along unit directions.
uniform mat4 u_ModelMatrix;
uniform mat4 u_mViewProectionMatrix;
uniform float uPointSize;

attribute vec3 aPosition;

void main()
{
    gl_Position = u_mViewProectionMatrix * u_ModelMatrix * vec4(aPosition, 1.0);
    gl_PointSize = max(uPointSize / max(abs(gl_Position.w), 0.0001), 1.0);
}
