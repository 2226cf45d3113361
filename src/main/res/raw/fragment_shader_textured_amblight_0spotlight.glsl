// Low-quality fallback for vertex_shader_textured_amblight_2spotlight: ambient + diffuse only.
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
uniform vec3 u_AmbientLightPosition;

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

void main()
{
    vec4 base = texture2D(u_Texture, v_TexCoordinate) * u_MeshColor;
    vec3 lightDir = normalize(u_AmbientLightPosition - v_WorldPosition);
    float diffuse = max(dot(normalize(v_Normal), lightDir), 0.0);
    gl_FragColor = vec4(base.rgb * (0.5 + 0.5 * diffuse), base.a);
}
