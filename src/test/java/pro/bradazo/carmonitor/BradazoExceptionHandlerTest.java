/*
 * Verifies that BradazoExceptionHandler passes each uncaught exception on to the default handler
 * that was in place when it was created. A recording lambda is installed as that handler first,
 * and the real default is restored in finally, so later tests keep the runner's handler even if an
 * assertion fails.
 */
package pro.bradazo.carmonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BradazoExceptionHandlerTest {

    @Test
    public void crashIsHandedOnToThePreviousHandler() {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            // As BradazoApp installs it, over the handler already in place.
            Thread.UncaughtExceptionHandler handler = new BradazoExceptionHandler();
            RuntimeException crash = new RuntimeException("crash");
            handler.uncaughtException(Thread.currentThread(), crash);

            // The exact same exception object must arrive, once.
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
