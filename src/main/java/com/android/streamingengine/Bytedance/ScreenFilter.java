/*
 * Supplies GLSL ES 3.10 shaders for drawing an external OES texture, with an optional unsharp-mask
 * sharpening step. The constructor hands the pass-through vertex shader and the sharpening
 * fragment shader to BaseFilter.
 */
package com.android.streamingengine.Bytedance;

public class ScreenFilter extends BaseFilter{
    /**
     * Passes the vertex position through unchanged and forwards the texture coordinate to the
     * fragment stage.
     */
    static String screen_vert = "#version 310 es \n"
            +"layout(location = 0) in  vec4 vPosition;\n"
            +"layout(location = 1) in  vec2 vCoord;\n"
            +"out vec2 aCoord;\n"
            +"void main(){\n"
            +"gl_Position = vPosition;\n"
            +"aCoord = vCoord;\n"
            +"}\n";
    /**
     * Plain sampling of the external texture; the constructor uses sum_frag instead.
     */
    static String screen_frag = "#version 310 es \n"
            +"#extension GL_OES_EGL_image_external_essl3 : require\n"
            +"precision mediump float;\n"
            +"in vec2 aCoord;\n"
            +"out vec4 outColor;\n"
            +"layout(location = 0) uniform samplerExternalOES vTexture;\n"
            +"void main(){\n"
            +"outColor = texture(vTexture, aCoord);\n"
            +"}\n";

    /**
     * Blurs with a 3x3 Gaussian kernel whose weights 1,2,1 / 2,4,2 / 1,2,1 over 16 sum to 1,
     * stepping one texel at a time as 1 / textureSize. It then adds sharpness times the difference
     * between original and blur: original 0.6, blur 0.5 and sharpness 0.5 give 0.65. disable acts
     * as a blend weight, so 1 gives the original color, 0 the sharpened one, and other values mix
     * them. Uniform locations are fixed by layout qualifiers.
     */
    static String sum_frag = "#version 310 es\n"
            +"#extension GL_OES_EGL_image_external_essl3 : require\n"
            +"#extension GL_EXT_YUV_target: require\n"
            +"precision mediump float;\n"
            +"out vec4 outColor;\n"
            +"layout(location = 0) uniform samplerExternalOES vTexture;\n"
            +"layout(location = 1) uniform float sharpness;\n"
            +"layout(location = 2) uniform int kernelsize;\n"
            +"layout(location = 3) uniform float sigma;\n"
            +"layout(location = 4) uniform float inverse_w;\n"
            +"layout(location = 5) uniform float inverse_h;\n"
            +"layout(location = 6) uniform int disable;\n"
            +"\n"
            +"in vec2 aCoord;\n"
            +"\n"
            +"vec3 original() {\n"
            +"    return texture(vTexture, aCoord.xy).rgb;\n"
            +"}\n"
            +"vec3 usm_gaussian() {\n"
            +"  float kernel[9] = float[](1.0/16.0, 2.0/16.0, 1.0/16.0,\n"
            +"                        2.0/16.0, 4.0/16.0, 2.0/16.0,\n"
            +"                        1.0/16.0, 2.0/16.0, 1.0/16.0);\n"
            +"  vec3 sum = vec3(0.0);\n"
            +"  for (int i = -1; i <= 1; ++i) {\n"
            +"    for (int j = -1; j <= 1; ++j) {\n"
            +"        sum += (texture(vTexture, aCoord.xy + vec2(float(i), float(j)) / vec2(textureSize(vTexture, 0))) * kernel[(i+1)*3 + (j+1)]).rgb;\n"
            +"    }\n"
            +"  }\n"
            +"  vec3 orgin = texture(vTexture, aCoord.xy).rgb;\n"
            +"  return orgin + sharpness * (orgin - sum);\n"
            +"}\n"
            +"\n"
            +"\n"
            +"void main() {\n"
            +"    vec3 rgbColor;\n"
            +"    rgbColor = float(disable) * original() + float(1 - disable) * usm_gaussian();\n"
            +"\n"
            +"    outColor = vec4(rgbColor,1.0);\n"
            +"}\n";


    public ScreenFilter() {
        super(screen_vert, sum_frag);

    }
}
