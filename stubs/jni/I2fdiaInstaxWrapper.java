package jni;

import android.content.Context;

/**
 * STAND-IN for the native image-enhancement libraries that ImageEnhancement loads
 * (fdia*, iconv, ffaipii, i2fdiainstaxwrapper, jnii2fdiainstaxwrapper): they are not in the
 * project and no package serves that engine. loadLibrary accepts each name and loads nothing;
 * enhanceImageImpl works on the RGBA pixel bytes in place like the native call: the soft-focus
 * mode (2) blends each pixel with the mean of its 3x3 neighbourhood, the other modes leave the
 * picture as it is. It returns 0 (success).
 */
public final class I2fdiaInstaxWrapper {

    private static final int MODE_SOFT_FOCUS = 2;

    private I2fdiaInstaxWrapper() {
    }

    public static void loadLibrary(String name) {
    }

    public static int enhanceImageImpl(Context context, String libPath, int enVal, byte[] pixelAry, int width, int height, byte[] filmConfig) {
        if (enVal != MODE_SOFT_FOCUS) {
            return 0;
        }
        byte[] source = pixelAry.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 3; c++) {
                    int sum = 0;
                    int count = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            int ny = y + dy;
                            if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                                sum += source[(ny * width + nx) * 4 + c] & 0xFF;
                                count++;
                            }
                        }
                    }
                    int index = (y * width + x) * 4 + c;
                    pixelAry[index] = (byte) (((source[index] & 0xFF) + sum / count) / 2);
                }
            }
        }
        return 0;
    }
}
