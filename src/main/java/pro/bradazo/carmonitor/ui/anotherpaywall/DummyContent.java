package pro.bradazo.carmonitor.ui.anotherpaywall;

/**
 * Item type of the specialists list. The list itself is not shown yet, so items carry nothing.
 */
public class DummyContent {

    public static class DummyItem {
    }
}
