precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uNormalMap;
uniform vec3 uLightPos;
uniform vec3 uLightColor;
varying vec2 vTexCoord;
varying vec3 vPosition;

void main()
{
	// The normal map stores each normal's x, y, z in 0..1
	vec3 normal = normalize(texture2D(uNormalMap, vTexCoord).rgb * 2.0 - 1.0);
	vec3 toLight = uLightPos - vPosition;
	float diffuse = max(dot(normal, normalize(toLight)), 0.0) / (1.0 + 2.0 * dot(toLight, toLight));
	vec4 color = texture2D(uTexture, vTexCoord);
	gl_FragColor = vec4(color.rgb * (0.15 + 2.0 * diffuse * uLightColor), color.a);
}
