// Low-quality water: sine wave only, no ripples.
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
// x = wave phase, y = wave amplitude, z = wave frequency
uniform vec3 u_Fon_Params;

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;

void main()
{
    vec2 p = v_WorldPosition.xy * u_Fon_Params.z * 6.2832;
    vec2 offset = u_Fon_Params.y * vec2(sin(p.y + u_Fon_Params.x), cos(p.x + u_Fon_Params.x));
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate + offset) * u_MeshColor;
}
