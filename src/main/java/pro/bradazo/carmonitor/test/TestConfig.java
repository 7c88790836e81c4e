/*
 * Static settings for test runs: a wait flag, run counters and test file names.
 */
package pro.bradazo.carmonitor.test;

public class TestConfig {

    public static final boolean NEED_TO_WAIT = true;

    public static int testCount = 1;
    public static int testsPassed = 0;

    public static String[] testNames = new String[]{"test_ok.json"};

}
