precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
// x = wave phase, y = wave amplitude, z = wave frequency
uniform vec3 u_Fon_Params;
// x = 1 / tile half size, y = ripple scale, z = ripple phase
uniform vec3 u_Drop_Params;
// xy = ripple centre (world), z = strength (<= 0: none)
uniform vec3 u_Drop0;
uniform vec3 u_Drop1;
uniform vec3 u_Drop2;
uniform float u_quality;

varying vec2 v_TexCoordinate;
varying vec3 v_WorldPosition;

vec2 ripple(vec3 drop)
{
    if (drop.z <= 0.0) {
        return vec2(0.0);
    }
    vec2 delta = (v_WorldPosition.xy - drop.xy) * u_Drop_Params.x;
    float d = length(delta);
    float fade = clamp(1.0 - d, 0.0, 1.0);
    float wave = sin(d * 25.0 - u_Drop_Params.z);
    return delta / (d + 0.001) * wave * fade * drop.z * u_Drop_Params.y * 0.05;
}

void main()
{
    vec2 p = v_WorldPosition.xy * u_Fon_Params.z * 6.2832;
    vec2 offset = u_Fon_Params.y * vec2(sin(p.y + u_Fon_Params.x), cos(p.x + u_Fon_Params.x));
    vec2 drops = ripple(u_Drop0) + ripple(u_Drop1) + ripple(u_Drop2);
    offset += drops * clamp(u_quality, 0.0, 1.0);
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate + offset) * u_MeshColor;
}
