/*
 * Holds a Gson TypeAdapter for timeline events that reads one JSON event object as a stream. read
 * walks the object key by key and parses recognised scalar keys into local variables that start at
 * neutral defaults. For nested arrays and any unrecognised key it calls skipValue, which keeps the
 * reader on the next name. readDtcs turns an array of code objects into TimelineErrors.DTC
 * instances.
 */
package pro.bradazo.carmonitor.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;

public final class GsonHelper {

    private TypeAdapter<TimelineEvent> timelineEventTypeAdapter = new TypeAdapter<TimelineEvent>() {

        @Override
        public void write(JsonWriter out, TimelineEvent value) throws IOException {

        }

        // Expects an array of objects with exactly two members each. The loop reads two names
        // whatever they are: a member named code fills code and any other name fills description,
        // so {"code":"X1","text":"t"} gives code X1 and description t. With fewer or more members,
        // the JsonReader throws IllegalStateException.
        private List<TimelineErrors.DTC> readDtcs(JsonReader in) throws IOException {
            in.beginArray();
            List<TimelineErrors.DTC> dtcs = new ArrayList<TimelineErrors.DTC>();
            while (in.hasNext()) {
                in.beginObject();
                String code = "";
                String description = "";
                for (int i = 0; i < 2; i++) {
                    if (in.nextName().equals("code")) {
                        code = in.nextString();
                    } else {
                        description = in.nextString();
                    }
                }
                in.endObject();
                dtcs.add(new TimelineErrors.DTC(code, description));
            }
            in.endArray();
            return dtcs;
        }

        @Override
        public TimelineEvent read(JsonReader in) throws IOException {

            // beginObject throws unless the next token opens an object. The matching endObject
            // below consumes the closing brace, which leaves the caller's reader after this value.
            in.beginObject();

            // Values kept when a key is absent: empty strings, zero numbers and a null currency.
            String type = "";
            double mileage = 0;
            double consumption = 0;
            Currency currency = null;
            long t = 0;
            long t_end = 0;
            long t_start = 0;
            double fuel = 0;
            double money = 0;
            String description = "";
            String mapUri = "";

            HashMap<String, Object> recordExtras = new HashMap<String, Object>();

            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "type":
                        type = in.nextString();
                        break;
                    case "description":
                        description = in.nextString();
                        break;
                    case "map_uri":
                        mapUri = in.nextString();
                        break;
                    case "mileage":
                        mileage = in.nextDouble();
                        break;
                    case "consumption":
                        consumption = in.nextDouble();
                        break;
                    // Currency.getInstance throws IllegalArgumentException for a string that is
                    // not an ISO 4217 code, which ends the whole read.
                    case "currency":
                        currency = Currency.getInstance(in.nextString());
                        break;
                    case "t":
                        t = in.nextLong();
                        break;
                    case "t_start":
                        t_start = in.nextLong();
                        break;
                    case "t_end":
                        t_end = in.nextLong();
                        break;
                    case "fuel":
                        fuel = in.nextDouble();
                        break;
                    case "money":
                        money = in.nextDouble();
                        break;
                    // Nested values are skipped whole, not parsed. skipValue consumes the entire
                    // array or object, so the loop resumes at the next key.
                    case "dtcs":
                        in.skipValue();
                        break;
                    case "records":
                        in.skipValue();
                        break;
                    // Unknown keys are skipped so that extra fields do not break parsing.
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();

            return null;
        }
    };
}
