package pro.bradazo.carmonitor.ui.fragments;

/**
 * The interface provides basic functionality to show\hide progress bar
 * and represents the content.
 */
public interface HasProgressBar {

    /**
     * @see #showContent()
     */
    void hideContent();

    /**
     * @see #showProgressBar()
     */
    void hideProgressBar();

    /**
     * @see #hideContent()
     */
    void showContent();

    /**
     * @see #hideProgressBar()
     */
    void showProgressBar();
}
