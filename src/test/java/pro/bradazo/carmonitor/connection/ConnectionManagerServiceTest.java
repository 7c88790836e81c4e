/*
 * Drives ConnectionManagerService through ObdHost against the simulated adapter to check that
 * trouble codes are read and cleared only with the engine off. A new ObdHost per test resets the
 * statics and binds a fresh service. tearDown unplugs the adapter and waits for polling to end, so
 * no poll is running into the next test.
 */
package pro.bradazo.carmonitor.connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerServiceTest {
    private ObdHost host;

    @Before
    public void setUp() throws Exception {
        host = new ObdHost();
    }

    @After
    public void tearDown() {
        host.unplug();
    }

    @Test
    public void readsTroubleCodesAndClearsThemOnlyWithTheEngineOff() {
        List<String> stored = Arrays.asList("P0133", "P0300");
        host.connect();
        // Waits until ids 1998 and 1996 hold exactly the lists the simulated car reports.
        Backend.await(() -> stored.equals(host.values.get(1998))
                && Collections.singletonList("P0171").equals(host.values.get(1996)));

        // a running engine answers 7F 04 22: the app reads 03 and 07 again and asks once more
        IndicatorsHolder holder = BradazoApp.getInstance().getIndicatorsHolder();
        // The size before the clear marks where the commands caused by it begin.
        int from = host.elm.received.size();
        holder.clearFaultCodes();
        Backend.await(() -> Collections.frequency(sentSince(from), "04") >= 2);
        List<String> sent = sentSince(from);
        int first = sent.indexOf("04");
        // For example, if the received list from "from" onward is ["01", "04", "03", "07", "04"],
        // first is 1 and the four entries from there must be exactly this sequence.
        assertEquals(Arrays.asList("04", "03", "07", "04"), sent.subList(first, first + 4));
        assertEquals(stored, host.values.get(1998));

        // With rpm at 0 the same request succeeds, and both lists end up empty.
        host.elm.car.rpm = 0;
        holder.clearFaultCodes();
        Backend.await(() -> Collections.emptyList().equals(host.values.get(1998))
                && Collections.emptyList().equals(host.values.get(1996)));
    }

    private List<String> sentSince(int from) {
        // A copy is taken so that the slice is a view over a fixed list rather than one that keeps
        // growing.
        List<String> sent = new ArrayList<>(host.elm.received);
        return sent.subList(from, sent.size());
    }
}
