// Stand-in for the support library's ScriptIntrinsicBlur (not the real library): the same
// Gaussian blur in Java, per ARGB channel, kernel weights from sigma = 0.4 * radius + 0.6 over
// ceil(radius) pixels each side, edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /** Blurs the input into out (which may be the input itself). */
    public void forEach(Allocation out) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int w = input.width;
        int h = input.height;
        int[] horizontal = new int[w * h];
        blurPass(input.pixels, horizontal, w, h, kernel, 1, 0);
        blurPass(horizontal, out.pixels, w, h, kernel, 0, 1);
    }

    /** One 1-D pass along (dx, dy). */
    private static void blurPass(int[] src, int[] dst, int w, int h, float[] kernel, int dx, int dy) {
        int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(h - 1, Math.max(0, y + k * dy));
                    int c = src[sy * w + sx];
                    float weight = kernel[k + r];
                    a += weight * (c >>> 24);
                    red += weight * ((c >> 16) & 0xff);
                    g += weight * ((c >> 8) & 0xff);
                    b += weight * (c & 0xff);
                }
                dst[y * w + x] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
