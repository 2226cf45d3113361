precision mediump float;

uniform sampler2D uTexture;
uniform vec4 uColor;
uniform float uTime;

void main()
{
    vec4 colour = texture2D(uTexture, gl_PointCoord) * uColor;
    float flicker = 0.85 + 0.15 * sin(uTime * 6.2832 * 4.0);
    gl_FragColor = vec4(colour.rgb * flicker, colour.a);
}
