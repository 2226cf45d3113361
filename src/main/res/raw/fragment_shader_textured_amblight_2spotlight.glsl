precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
uniform vec3 u_AmbientLightPosition;
// Each spot light: [0].xyz = position, [0].w = intensity (0 = off), [1].rgb = colour.
uniform vec4 u_SpotLight0[2];
uniform vec4 u_SpotLight1[2];

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

vec3 spotLight(vec4 positionAndFlag, vec4 colour)
{
    if (positionAndFlag.w <= 0.0) {
        return vec3(0.0);
    }
    float d = distance(positionAndFlag.xyz, v_WorldPosition);
    return colour.rgb * clamp(1.0 - d / 6.0, 0.0, 1.0);
}

void main()
{
    vec4 base = texture2D(u_Texture, v_TexCoordinate) * u_MeshColor;
    vec3 normal = normalize(v_Normal);
    vec3 lightDir = normalize(u_AmbientLightPosition - v_WorldPosition);
    float diffuse = max(dot(normal, lightDir), 0.0);
    vec3 colour = base.rgb * (0.5 + 0.5 * diffuse);
    colour += spotLight(u_SpotLight0[0], u_SpotLight0[1]);
    colour += spotLight(u_SpotLight1[0], u_SpotLight1[1]);
    gl_FragColor = vec4(clamp(colour, 0.0, 1.0), base.a);
}
