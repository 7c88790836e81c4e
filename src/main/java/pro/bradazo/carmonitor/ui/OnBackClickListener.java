package pro.bradazo.carmonitor.ui;

/**
 * Интерфейс обработки нажатий на кнопку вернуться(Back).
 */
public interface OnBackClickListener {
    /**
     * Called on a Back press; the returned flag is for the caller to interpret.
     */
    boolean onBackClicked();
}
