package pro.bradazo.carmonitor.services;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TripLoaderServiceTest {

    @Test
    public void withNothingToUploadTheTimelineIsDownloaded() {
        Backend.signUp("ida@mail.example", "Ida");
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("3", 2018));

        Robolectric.buildIntentService(TripLoaderService.class, new Intent().putExtra("type", "realm")).create().handleIntent();

        List<TimelineEvent> events = BradazoApp.loadTimelineEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof TimelineRegistration);
        assertTrue(BradazoApp.getConfig().loadTimelineEvents().contains("Lada Vesta 1.8 MT (122 hp), 2018"));
    }
}
