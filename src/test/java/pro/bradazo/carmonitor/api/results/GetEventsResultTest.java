package pro.bradazo.carmonitor.api.results;

import android.app.Application;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetEventsResultTest {

    @Test
    public void eventsPageBecomesTimelineEvents() {
        // The naming policy RestClient's Gson uses.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        GetEventsResult result = gson.fromJson("{\"events\":["
                + "{\"type\":\"TRIP\",\"id\":\"7\",\"t_start\":1000,\"t_end\":2000,\"mileage\":12.5,\"currency\":\"RUB\"},"
                + "{\"type\":\"OCCURRED_ERRORS\",\"t\":3000,\"dtcs\":[{\"code\":\"P0300\",\"title\":\"Misfire\"}]}"
                + "]}", GetEventsResult.class);

        List<TimelineEvent> events = TimelineDataHelper.convertFromGlobalEvents(result.getEvents());

        assertEquals(2, events.size());
        assertEquals("7", ((TimelineTrip) events.get(0)).getId());
        assertEquals("P0300", ((TimelineErrors) events.get(1)).getDtcs().get(0).getCode());
    }
}
