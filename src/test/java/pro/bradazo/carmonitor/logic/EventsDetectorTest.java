/*
 * Checks that EventsDetector plays the engine overheating clip only after coolant stays above 120
 * for five seconds of the moved clock, and only while the sound notifications preference is on.
 * The media info provider records each clip MediaPlayer is given, so the list shows what was
 * played.
 */
package pro.bradazo.carmonitor.logic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// instrumented, the detector reads the clock the test moves on
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pro.bradazo.carmonitor.logic")
public class EventsDetectorTest {

    @Test
    public void coolantAbove120ForFiveSecondsIsSpokenWhileSoundAndVoiceAreOn() {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            played.add(clip);
            // Each clip reports a 1000 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        String sound = RuntimeEnvironment.getApplication().getString(R.string.prefKeySoundNotifications);
        EventsDetector detector = new EventsDetector();

        detector.detectEngineOverheating(125);
        // Four seconds at 125 is short of the five needed, so nothing plays.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        detector.detectEngineOverheating(125);
        assertTrue(played.isEmpty());

        // Now five seconds have passed, but with sound off the next reading must still stay
        // silent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        BradazoApp.getPreferences().edit().putBoolean(sound, false).apply();
        detector.detectEngineOverheating(125);
        assertTrue(played.isEmpty());

        BradazoApp.getPreferences().edit().putBoolean(sound, true).apply();
        detector.detectEngineOverheating(125);
        // Exactly one clip: the English overheating resource, addressed by package name and
        // resource id.
        assertEquals(Collections.singletonList(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.engine_overheating_en)), played);
    }
}
