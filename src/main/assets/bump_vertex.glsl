uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec3 vPosition;

void main()
{
	vTexCoord = aTexCoord;
	vPosition = aPosition.xyz;
	gl_Position = uMVPMatrix * aPosition;
}
