/*
 * Shows a view with an expanding circle on Lollipop and later, and falls back to a plain
 * visibility change on older versions. Both public overloads end in the private showView with
 * View.VISIBLE. The first centres the circle in the view and keeps the background, and the second
 * takes an explicit centre and colour.
 */
package pro.bradazo.carmonitor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public class CircularRevealAnimation {


    public static void showView(View reveal, int duration){
        // The centre is half the current size, so a 200x100 view reveals from (100, 50).
        int centerX = reveal.getWidth() / 2;
        int centerY = reveal.getHeight() / 2;

        showView(reveal, duration, centerX, centerY, Color.TRANSPARENT);

    }

    public static void showView(View reveal, int duration, int centerX, int centerY, int color){

        showView(reveal, duration, centerX, centerY, View.VISIBLE, color);

    }

    /**
     * Animates a circular reveal (or hide) of the view
     *
     * @param reveal        view to animate
     * @param duration      animation duration in milliseconds
     * @param centerX       x center point for view
     * @param centerY       y center point for view
     * @param newVisibility visibility the view gets
     * @param color         background color set when the animation starts, 0 to keep it
     */
    private static void showView(final View reveal, int duration, int centerX, int centerY, final int newVisibility, final int color){

        // The diagonal is used as the full radius: a 300x400 view gives 500, which reaches every
        // corner from any centre inside the view.
        double hypotenuse = Math.sqrt(reveal.getWidth() * reveal.getWidth() + reveal.getHeight() * reveal.getHeight());
        double initialAnimationRadius = 0;
        double targetAnimationRadius = hypotenuse;

        // Hiding runs the circle the other way, from full size down to zero.
        if (newVisibility == View.INVISIBLE){
            initialAnimationRadius = hypotenuse;
            targetAnimationRadius = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator show = ViewAnimationUtils.createCircularReveal(reveal, centerX, centerY, (float) initialAnimationRadius, (float) targetAnimationRadius);
            show.setDuration(duration);
            show.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Color.TRANSPARENT is 0, so passing 0 leaves the current background
                    // untouched.
                    if (color != Color.TRANSPARENT){
                        reveal.setBackgroundColor(color);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Visibility is applied on end or cancel, so a view being hidden stays on
                    // screen until the shrinking circle finishes.
                    reveal.setVisibility(newVisibility);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    reveal.setVisibility(newVisibility);
                }
            });
            show.start();
        }

        // A view being shown is made visible at once, so the reveal is drawn as it grows; below
        // Lollipop this is the only change and there is no animation. Hiding below API 15 is also
        // applied at once.
        if (newVisibility == View.VISIBLE || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            reveal.setVisibility(newVisibility);

        }
    }

}
