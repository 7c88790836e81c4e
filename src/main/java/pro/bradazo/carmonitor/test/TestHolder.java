/*
 * Keeps the current trip test, its start time and two atomic cursors in static fields. setTest
 * resets both cursors to zero so a new test replays from its first entry. The fake location thread
 * advances gpsIndex as it hands out points.
 */
package pro.bradazo.carmonitor.test;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class TestHolder {

  private static TripTest test;
  private static Date testStart;

  private static AtomicInteger commandIndex = new AtomicInteger(0);
  private static AtomicInteger gpsIndex = new AtomicInteger(0);

  public static Date getTestStart() {
    return testStart;
  }

  public static void setTestStart(Date newTestStart) {
    testStart = newTestStart;
  }

  public static AtomicInteger getCommandIndex() {
    return commandIndex;
  }

  public static AtomicInteger getGpsIndex() {
    return gpsIndex;
  }

  public static TripTest getTest() {
    return test;
  }

  public static void setTest(TripTest test) {
    TestHolder.test = test;
    commandIndex.set(0);
    gpsIndex.set(0);
  }
}
