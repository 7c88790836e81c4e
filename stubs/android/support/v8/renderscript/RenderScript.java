// Stand-in for the support library's RenderScript (android.support.v8.renderscript, not the
// real library, which needs native code): a context object for the Java blur of
// ScriptIntrinsicBlur; nothing to set up or free.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
