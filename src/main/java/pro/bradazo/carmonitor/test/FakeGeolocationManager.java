package pro.bradazo.carmonitor.test;

import android.location.Location;

import pro.bradazo.carmonitor.connection.interfaces.GeoLocationInterface;

/**
 * Replays the GPS points of the test held in TestHolder to the listener on a separate thread.
 */
public class FakeGeolocationManager {
  private Thread runnerThread;

    public FakeGeolocationManager(final GeoLocationInterface listener) {
        // Each point of the test is passed to the listener at its time, until the points run out
        // or the updates stop. A test without points passes one null.
        runnerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    listener.onLocationChange(getLocation());
                } while (!Thread.currentThread().isInterrupted() && TestHolder.getTest().getGps() != null
                        && TestHolder.getGpsIndex().get() < TestHolder.getTest().getGps().size());
            }
        }, "FakeGeolocationThread");
    }

    /**
     * A Thread can be started only once, so a second call throws IllegalThreadStateException.
     */
    public void startUpdates() {
        if (runnerThread != null) {
            runnerThread.start();
        }
    }

    public void stopUpdates() {
        if (runnerThread != null && !runnerThread.isInterrupted()) {
            runnerThread.interrupt();
        }
    }


    /**
     * Polls every 1 ms until the point's offset t in ms from the test start has passed. For
     * example, t = 2500 returns no earlier than start + 2500 ms. An interrupt ends the wait early.
     * The shared GPS index then moves to the next point.
     */
    private Location getLocation() {
        int index = TestHolder.getGpsIndex().get();
        long timeStart = TestHolder.getTestStart().getTime();

        if (TestHolder.getTest().getGps() != null) {
            TripTest.Pair p = TestHolder.getTest().getGps().get(index);
            // Ждём наступления времени точки относительно начала теста
            while (true) {
                if (System.currentTimeMillis() < ((Long) p.getT()) + timeStart) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // kept set, so the replay stops after this point
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }
            }
            Location location = new Location("FakeGeolocationProvider");
            location.setLongitude(((TripTest.Point) p.getV()).getLng());
            location.setLatitude(((TripTest.Point) p.getV()).getLat());

            TestHolder.getGpsIndex().incrementAndGet();

            return location;
        } else {
            return null;
        }
    }
}
