/*
 * Draws a framed background behind a LinearLayout's children: a full-size outer rectangle, an
 * inner rectangle inset by half the padding dimension, and light bevel lines on the top and left
 * edges. The paints are static, so they are created by the first instance and reused by every
 * later one.
 */
package pro.bradazo.carmonitor.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bradazo.carmonitor.R;

public class BlockVisualizatorLayout extends LinearLayout {
    /**
     * Paints for drawing background block, shared by all instances
     */
    private static Paint outerPaint, outerBevelPaint, outerShadowPaint, innerPaint, titleShadowPaint;

    /**
     * Block title, looked up by id vis_block_title
     * @see #getTitleView()
     */
    private TextView titleView;

    /**
     * Both constructors call initPaints so the static paints exist before the first dispatchDraw
     * uses them.
     */
    public BlockVisualizatorLayout(Context context) {
        super(context);
        initPaints();
    }

    public BlockVisualizatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Init paints for drawing background block
     */
    private void initPaints() {
        Resources resources = getContext().getResources();

        // Each paint is built only while null, so the colors come from the first instance's
        // resources and are never read again.
        if (BlockVisualizatorLayout.outerPaint == null) {
            BlockVisualizatorLayout.outerPaint = new Paint();
            BlockVisualizatorLayout.outerPaint.setColor(resources.getColor(R.color.visualizatorBlockPaddingOuter));
        }

        if (BlockVisualizatorLayout.outerBevelPaint == null) {
            BlockVisualizatorLayout.outerBevelPaint = new Paint();
            BlockVisualizatorLayout.outerBevelPaint.setColor(resources.getColor(R.color.visualizatorBlockPaddingOuterBevel));
        }

        if (BlockVisualizatorLayout.outerShadowPaint == null) {
            BlockVisualizatorLayout.outerShadowPaint = new Paint();
            BlockVisualizatorLayout.outerShadowPaint.setColor(resources.getColor(R.color.visualizatorBlockPaddingOuterShadow));
        }

        if (BlockVisualizatorLayout.innerPaint == null) {
            BlockVisualizatorLayout.innerPaint = new Paint();
            BlockVisualizatorLayout.innerPaint.setColor(resources.getColor(R.color.visualizatorBlockPaddingInner));
        }

        if (BlockVisualizatorLayout.titleShadowPaint == null) {
            BlockVisualizatorLayout.titleShadowPaint = new Paint();
            BlockVisualizatorLayout.titleShadowPaint.setColor(resources.getColor(R.color.visualizatorBlockTitleShadow));
        }
    }

    /**
     * Get TextView title of visualizator block, found by id vis_block_title
     * @return TextView element or null
     */
    private TextView getTitleView() {
        // The lookup result is cached, but a null result is not, so the search repeats on the next
        // call.
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.vis_block_title);
        }

        return this.titleView;
    }

    /**
     * View dispatchDraw for draw block background and paddings
     * @param canvas Canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Integer division: a padding of 10 px gives a border of 5, and a padding of 9 px gives 4.
        int borderSize = this.getContext().getResources()
                .getDimensionPixelSize(R.dimen.visualizatorBlockPadding) / 2;

        // draw outer block
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), outerPaint);
        // The inner fill covers all but a band of borderSize on each side, leaving the outer color
        // as the border.
        canvas.drawRect(borderSize, borderSize, this.getWidth() - borderSize, this.getHeight() - borderSize, innerPaint);

        // draw bevel left-top
        canvas.drawLine(0, 0, this.getWidth() - 1, 1, outerBevelPaint);
        canvas.drawLine(0, 0, 1, getHeight(), outerBevelPaint);


        // Children are drawn after the background so that they appear on top of it.
        super.dispatchDraw(canvas);

        this.getTitleView();
    }
}
