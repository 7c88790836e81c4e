// Stand-in for the support library's RenderScript Element (not the real library): the one kind
// of cell the stand-in knows, 8-bit RGBA from a bitmap.
package android.support.v8.renderscript;

public class Element {
    static final Element U8_4 = new Element();

    private Element() {
    }
}
