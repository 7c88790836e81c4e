// Stand-in for the app's servers (not the real services): one small HTTP server on the loopback
// address (an ephemeral port) that keeps its state in memory and answers the endpoints the app
// calls with the JSON its callers read: the app's backend on both roots (api_root_old under /api,
// api_root at /), the push-token server (/fcm), Zendesk API v2 (/zendesk/api/v2) and the Leadvertex
// order API (/leadvertex/api/admin). start() points the app's settings at it: the remote config
// keys api_root_old and api_root, and the system properties fcm.api.root, zendesk.api.root and
// leadvertex.api.root. Its Robolectric plugin calls start() before every test's app is created.
// A trip uploaded with a track gets a static-map URL of it (/maps/api/staticmap, in the shape of
// the app's sample trip) that this server answers with a plain image of the asked size. Phone
// numbers match by their digits; a social sign-up keeps its source, which /account/login takes.
// Google Roads is not served: google-maps-services 0.1.x has no public way to use another host.
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /**
     * Robolectric plugin (named in src/test/resources/META-INF/services): before each test's app
     * is created, the server runs and the settings point at it, so no test reaches another host.
     */
    public static class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            start();
        }
    }

    private static BackendServer instance;

    /** The vehicle catalogue, one modification a line. */
    private static final String[] CATALOGUE = {
            // vendor|model|body|first year|last year|modification|cu in|cylinders|fuel|tank l|gearbox|gears|l/100 km
            "Lada|Vesta|Sedan|2015|2019|1.6 MT (106 hp)|97.4|4|GAS|55|MECHANICAL|5|6.9",
            "Lada|Vesta|Sedan|2016|2019|1.6 AMT (106 hp)|97.4|4|GAS|55|ROBOTIC|5|6.6",
            "Lada|Vesta|Wagon|2017|2019|1.8 MT (122 hp)|108.3|4|GAS|55|MECHANICAL|5|7.5",
            "Kia|Rio|Sedan|2011|2017|1.4 MT (107 hp)|85.2|4|GAS|43|MECHANICAL|6|6.0",
            "Kia|Rio|Hatchback|2011|2017|1.6 AT (123 hp)|97.1|4|GAS|43|AUTOMATIC|6|7.1",
            "Toyota|Camry|Sedan|2011|2017|2.5 AT (181 hp)|152.2|4|GAS|70|AUTOMATIC|6|7.8",
            "Toyota|Land Cruiser Prado|SUV|2009|2017|2.8 D AT (177 hp)|168.1|4|DIESEL|87|AUTOMATIC|6|8.1",
    };
    /** Trouble codes with their own text: code|title|causes. Others get their group's text. */
    private static final String[] TROUBLES = {
            "P0101|Mass Air Flow Circuit Range/Performance|Dirty or faulty MAF sensor, intake air leak",
            "P0133|O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)|Worn oxygen sensor, exhaust leak",
            "P0171|System Too Lean (Bank 1)|Vacuum leak, weak fuel pump, dirty MAF sensor",
            "P0300|Random/Multiple Cylinder Misfire Detected|Worn spark plugs, ignition coils, low fuel pressure",
            "P0420|Catalyst System Efficiency Below Threshold (Bank 1)|Worn catalytic converter, O2 sensor",
            "P0500|Vehicle Speed Sensor Malfunction|Faulty speed sensor or its wiring",
    };
    /** SAE J2012 groups of the generic powertrain codes, by the code's third character. */
    private static final String[] P_GROUPS = {"fuel and air metering and auxiliary emission controls",
            "fuel and air metering", "fuel and air metering (injector circuit)", "ignition system or misfire",
            "auxiliary emission controls", "vehicle speed, idle control and auxiliary inputs",
            "computer and output circuits", "transmission", "transmission", "transmission"};
    private static final String[][] COUNTRIES = {{"Russia", "Moscow", "Saint Petersburg", "Kazan"},
            {"Kazakhstan", "Almaty", "Astana"}, {"Belarus", "Minsk"}};
    private static final Pattern CODE = Pattern.compile("[PCBU][0-3][0-9A-F]{3}");
    /** The sample trip's marker icons and path colours (unknown, good, normal, bad consumption). */
    private static final String MARKER_ICONS = "http://cdn.example/static/images/map/";
    private static final String[] PATH_COLORS = {"78909c", "37d4a2", "ffd500", "eb4141"};
    private static final Locale RU = new Locale("ru", "RU");
    private static final List<Mod> MODS = new ArrayList<>();

    static {
        List<String> vendors = new ArrayList<>();
        List<String> autos = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        for (String line : CATALOGUE) {
            String[] f = line.split("\\|");
            Mod m = new Mod();
            m.id = MODS.size() + 1;
            m.vendor = f[0];
            m.auto = f[1];
            m.body = f[2];
            m.name = f[5];
            m.fuel = f[8];
            m.gearbox = f[10];
            m.vendorId = idOf(vendors, f[0]);
            m.autoId = idOf(autos, f[0] + " " + f[1]);
            m.bodyId = idOf(bodies, f[2]);
            m.from = number(f[3]);
            m.to = number(f[4]);
            m.cylinders = number(f[7]);
            m.tank = number(f[9]);
            m.gears = number(f[11]);
            m.cuIn = Double.parseDouble(f[6]);
            m.consumption = Double.parseDouble(f[12]);
            MODS.add(m);
        }
    }

    /** The server's own address, e.g. http://127.0.0.1:40123 */
    public final String root;
    private final HttpServer http;
    private final Gson gson = new Gson();

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Car> cars = new ArrayList<>();
    private final Map<String, Map<String, Object>> tracks = new HashMap<>();
    /** Requests that only hand something over: errors, diagnostics, push confirmations, orders. */
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final List<Map<String, Object>> zendeskUsers = new ArrayList<>();
    private final List<Map<String, Object>> tickets = new ArrayList<>();
    private final Map<Object, List<Object>> comments = new HashMap<>();
    private final Map<String, List<Object>> uploads = new HashMap<>();
    private int lastId;

    /**
     * Starts the server once (per class loader) and points the app's settings at it.
     */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("remoteconfig.api_root_old", instance.root + "/api");
        System.setProperty("remoteconfig.api_root", instance.root + "/");
        System.setProperty("fcm.api.root", instance.root);
        System.setProperty("zendesk.api.root", instance.root + "/zendesk/api/v2");
        System.setProperty("leadvertex.api.root", instance.root + "/leadvertex/api/admin/");
        return instance;
    }

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        root = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                body = route(request, request.path);
            }
        } catch (Fail fail) {
            status = fail.status;
            body = fail.body;
        } catch (RuntimeException e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body
                : (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
        // -1 sends "Content-Length: 0", which Retrofit hands on as an empty (null) result
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(Request r, String path) {
        if (path.startsWith("/api/")) {
            return oldRoot(r, path.substring(4));
        } else if (path.startsWith("/zendesk/api/v2/")) {
            return zendesk(r, path.substring(15));
        } else if (path.startsWith("/leadvertex/api/admin/")) {
            return leadvertex(r, path.substring(21));
        } else if (path.startsWith("/fcm/")) {
            return fcm(r, path);
        } else if (path.equals("/maps/api/staticmap")) {
            return staticMap(r);
        }
        return newRoot(r, path);
    }

    // ---- the backend, old root ----

    private Object oldRoot(Request r, String path) {
        String call = r.method + " " + path;
        if (call.equals("POST /account/register")) {
            String email = r.part("user.email");
            String password = r.part("user.password");
            boolean social = r.part("social.source") != null && r.part("social.auth_code") != null;
            if (email == null || !email.contains("@") || !social && (password == null || password.length() < 6)) {
                throw fail(400, 2, "Check the fields");
            }
            for (User u : users) {
                if (email.equalsIgnoreCase(u.email)) {
                    throw fail(409, 4, "Already registered");
                } else if (r.part("user.login") != null && r.part("user.login").equals(u.login)) {
                    throw fail(409, 5, "Login in use");
                }
            }
            User user = newUser(password);
            user.email = email;
            user.login = r.part("user.login");
            user.fullname = r.part("user.fullname");
            user.source = social ? r.part("social.source") : null;
            return ok(map("token", newToken(user), "uid", String.valueOf(user.id)));
        } else if (call.equals("POST /account/login")) {
            // the social login: the e-mail signed up with that source, with an auth code
            String code = r.part("social.auth_code");
            for (User u : users) {
                if (u.email != null && u.email.equalsIgnoreCase(r.part("user.email")) && u.source != null
                        && u.source.equals(r.part("social.source")) && code != null && !code.isEmpty()) {
                    return ok(map("token", newToken(u), "uid", String.valueOf(u.id), "cityId", u.cityId));
                }
            }
            throw fail(401, 1, "Invalid login or password");
        }
        User user = auth(r);
        if (call.equals("GET /profile/list")) {
            List<Object> list = new ArrayList<>();
            for (Car car : user.cars) {
                list.add(map("key", String.valueOf(car.id), "value", car.title()));
            }
            return ok(list);
        } else if (call.equals("GET /profiles")) {
            List<Object> list = new ArrayList<>();
            for (Car car : user.cars) {
                if (r.all("ids").contains(String.valueOf(car.id))) {
                    list.add(map("id", car.id, "name", car.title(), "type", "bt",
                            "fabricConsumption", car.mod.consumption, "lastAverCons", car.averageConsumption(),
                            "isPay", false, "estimatedCost", 0));
                }
            }
            return ok(list);
        } else if (call.equals("POST /profile/set")) {
            Car car = car(r.part("profileId"));
            if (car == null || car.user != user) {
                return error(12, "Not your profile");
            }
            user.current = car;
            return ok(map("profileId", car.id, "fabricConsumption", car.mod.consumption,
                    "lastAverCons", car.averageConsumption()));
        } else if (call.equals("POST /profile/create")) {
            int modification = number(r.part("modificationId"));
            Mod mod = modification > 0 && modification <= MODS.size() ? MODS.get(modification - 1) : null;
            int year = number(r.part("year"));
            if (mod == null || year < mod.from || year > mod.to) {
                return error(10, "No such vehicle");
            }
            Car car = new Car();
            car.id = ++lastId;
            car.user = user;
            car.mod = mod;
            car.year = year;
            cars.add(car);
            user.cars.add(car);
            car.events.add(map("type", "REGISTRATION", "description", car.title(), "t", System.currentTimeMillis()));
            return ok(map("profileId", String.valueOf(car.id), "fabricConsumption", mod.consumption));
        } else if (call.equals("GET /profile/info")) {
            Car car = car(r.q("profileId"));
            return car == null ? error(10, "No such profile") : ok(profile(car));
        } else if (call.equals("POST /engine/info")) {
            Car car = car(r.part("profileId"));
            return car == null ? error(10, "No such profile") : ok(map("cylinders", car.mod.cylinders, "capacity", car.mod.cuIn));
        } else if (call.equals("GET /vehicle")) {
            return ok(vehicle(r));
        } else if (call.equals("GET /troubles")) {
            return map("result", troubles(r.q("codes")));
        } else if (call.equals("GET /ratings")) {
            int limit = number(r.q("limit"));
            return ok(map("timestamp", System.currentTimeMillis(),
                    "fastest", ratings(limit, user, "km/h", 0), "mostEnduring", ratings(limit, user, "km", 1),
                    "safest", ratings(limit, user, "%", 2)));
        }
        throw fail(404, 15, "Not supported: " + call);
    }

    /** One step of the catalogue: vendors, then a vendor's models, a model's years, bodies, modifications. */
    private List<Object> vehicle(Request r) {
        Map<String, String> found = new LinkedHashMap<>();
        for (Mod m : MODS) {
            boolean auto = String.valueOf(m.autoId).equals(r.q("autoId"));
            int year = r.q("year") == null ? 0 : number(r.q("year"));
            boolean inYears = year >= m.from && year <= m.to;
            switch (String.valueOf(r.q("type"))) {
                case "vendors":
                    found.put(String.valueOf(m.vendorId), m.vendor);
                    break;
                case "auto":
                    if (String.valueOf(m.vendorId).equals(r.q("vendorId"))) {
                        found.put(String.valueOf(m.autoId), m.auto);
                    }
                    break;
                case "year":
                    for (int y = m.from; auto && y <= m.to; y++) {
                        found.put(String.valueOf(y), String.valueOf(y));
                    }
                    break;
                case "body":
                    if (auto && inYears) {
                        found.put(String.valueOf(m.bodyId), m.body);
                    }
                    break;
                case "modification":
                    if (auto && inYears && String.valueOf(m.bodyId).equals(r.q("bodyId"))) {
                        found.put(String.valueOf(m.id), m.name);
                    }
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : found.entrySet()) {
            list.add(map("key", e.getKey(), "value", e.getValue()));
        }
        return list;
    }

    private List<Object> troubles(String codes) {
        List<Object> list = new ArrayList<>();
        for (String code : codes == null ? new String[0] : codes.split(",")) {
            if (CODE.matcher(code).matches()) {
                list.add(trouble(code, list.size() + 1));
            }
        }
        return list;
    }

    /** A code's own text, or else its system and (for generic powertrain codes) its group. */
    private static Map<String, Object> trouble(String code, int id) {
        String title = null;
        String causes = null;
        for (String line : TROUBLES) {
            String[] f = line.split("\\|");
            if (f[0].equals(code)) {
                title = f[1];
                causes = f[2];
            }
        }
        String system = code.charAt(0) == 'P' ? "Powertrain" : code.charAt(0) == 'C' ? "Chassis"
                : code.charAt(0) == 'B' ? "Body" : "Network";
        String group = code.charAt(1) == '0' && code.charAt(0) == 'P'
                ? ": " + P_GROUPS[Character.digit(code.charAt(2), 16) % 10] : "";
        String kind = code.charAt(1) == '0' || code.charAt(1) == '2' ? "generic" : "manufacturer-specific";
        String extended = system + ", " + kind + " code" + group;
        return map("id", id, "code", code, "description", title != null ? title : extended,
                "descriptionExtended", extended, "causes", causes);
    }

    /**
     * A rating table over every profile with trips: 0 average speed, 1 distance, 2 safety. The
     * top rows up to the limit, then the viewer's own profiles rated below them, with their place.
     */
    private Map<String, Object> ratings(int limit, User viewer, String dimension, int by) {
        List<Car> rated = new ArrayList<>();
        for (Car car : cars) {
            if (car.hours > 0) {
                rated.add(car);
            }
        }
        rated.sort((a, b) -> Double.compare(b.score(by), a.score(by)));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < rated.size(); i++) {
            if (i >= limit && rated.get(i).user != viewer) {
                continue;
            }
            items.add(map("position", i + 1, "value", String.format(Locale.US, "%.0f", rated.get(i).score(by)),
                    "profile", profile(rated.get(i))));
        }
        return map("dimension", dimension, "items", items);
    }

    // ---- the backend, new root ----

    private Object newRoot(Request r, String path) {
        String call = r.method + " " + path;
        Matcher m;
        if (call.equals("POST /1.2/users/register")) {
            String phone = r.part("user.phone");
            String password = r.part("user.password");
            if (phone == null || !phone.startsWith("+") || password == null || password.length() < 6) {
                throw fail(400, 2, "Check the fields");
            }
            for (User u : users) {
                if (samePhone(phone, u.phone)) {
                    throw fail(409, 7, "Phone in use");
                }
            }
            User user = newUser(password);
            user.phone = phone;
            return ok(map("token", newToken(user), "uid", String.valueOf(user.id)));
        } else if (call.equals("POST /1.2/users/login")) {
            for (User u : users) {
                boolean same = u.email != null && u.email.equalsIgnoreCase(r.part("user.email"))
                        || samePhone(u.phone, r.part("user.phone"));
                if (same && u.password != null && u.password.equals(r.part("user.password"))) {
                    return ok(map("token", newToken(u), "uid", String.valueOf(u.id), "cityId", u.cityId));
                }
            }
            throw fail(401, 1, "Invalid login or password");
        } else if (call.equals("POST /2.0/users/me/reset_password")) {
            Map<String, Object> body = r.json();
            for (User u : users) {
                if (u.email != null && u.email.equalsIgnoreCase((String) body.get("email"))
                        || samePhone(u.phone, (String) body.get("phone"))) {
                    received.add(map("reset_password", u.id));
                    return null;
                }
            }
            throw fail(404, 11, "Not registered");
        } else if (call.equals("GET /2.0/extra/countries")) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < COUNTRIES.length; i++) {
                list.add(map("key", String.valueOf(i + 1), "value", COUNTRIES[i][0]));
            }
            return map("count", list.size(), "data", list);
        } else if ((m = Pattern.compile("GET /2.0/extra/countries/(\\d+)/cities").matcher(call)).matches()) {
            int country = Integer.parseInt(m.group(1));
            List<Object> list = new ArrayList<>();
            for (int i = 1; country <= COUNTRIES.length && i < COUNTRIES[country - 1].length; i++) {
                list.add(map("key", String.valueOf(country * 100 + i), "value", COUNTRIES[country - 1][i]));
            }
            return map("count", list.size(), "data", list);
        }
        User user = auth(r);
        if (call.equals("GET /2.0/users/me")) {
            List<Integer> ids = new ArrayList<>();
            for (Car car : user.cars) {
                ids.add(car.id);
            }
            Currency currency = Currency.getInstance(user.currency);
            Object location = user.cityId == null ? null : map(
                    "country", map("id", user.cityId / 100, "name", COUNTRIES[user.cityId / 100 - 1][0]),
                    "city", map("id", user.cityId, "name", cityName(user.cityId)));
            return map("login", user.login, "email", user.email, "id", user.id, "profiles", ids,
                    "currency", map("id", currency.getNumericCode(), "code", user.currency, "symbol", currency.getSymbol(RU)),
                    "fuel_price", user.fuelPrice, "location", location);
        } else if (call.equals("PUT /2.0/users/me")) {
            Map<String, Object> body = r.json();
            user.login = body.containsKey("login") ? (String) body.get("login") : user.login;
            user.email = body.containsKey("email") ? (String) body.get("email") : user.email;
            user.password = body.containsKey("password") ? (String) body.get("password") : user.password;
            user.currency = body.containsKey("currency") ? Currency.getInstance((String) body.get("currency")).getCurrencyCode() : user.currency;
            user.fuelPrice = body.containsKey("fuel_price") ? (Double) body.get("fuel_price") : user.fuelPrice;
            if (body.get("city_id") != null) {
                int city = ((Double) body.get("city_id")).intValue();
                user.cityId = cityName(city) != null ? city : user.cityId;
            }
            return null;
        } else if ((m = Pattern.compile("(GET|PUT) /2.0/profiles/(\\d+)").matcher(call)).matches()) {
            Car car = car(m.group(2));
            if (car == null) {
                throw fail(404, 10, "No such profile");
            } else if (r.method.equals("PUT")) {
                received.add(map("profile", car.id, "command", r.json()));
                return null;
            }
            return map("auto_info", map("vendor", map("key", String.valueOf(car.mod.vendorId), "value", car.mod.vendor),
                    "model", map("key", String.valueOf(car.mod.autoId), "value", car.mod.auto),
                    "modification", map("key", String.valueOf(car.mod.id), "value", car.mod.name), "year", car.year));
        } else if (call.equals("POST /2.0/requests/diagnostics") || call.equals("POST /1.2/errors")) {
            received.add(map("user", user.id, path, r.json()));
            return null;
        } else if (call.equals("POST /1.2/data")) {
            Car car = car(r.part("profileId"));
            boolean stored = car != null && car.user == user && r.part("data") != null && upload(car, r.part("data"));
            return map("result", map("result", stored));
        } else if (call.equals("GET /1.2/events")) {
            List<Map<String, Object>> events = new ArrayList<>();
            for (Car car : user.cars) {
                if (r.q("profileId") == null || r.q("profileId").isEmpty() || r.q("profileId").equals(String.valueOf(car.id))) {
                    events.addAll(car.events);
                }
            }
            events.sort((a, b) -> Long.compare((Long) b.get("t"), (Long) a.get("t")));
            int from = Math.min(events.size(), number(r.q("offset")));
            return map("events", events.subList(from, Math.min(events.size(), from + number(r.q("count")))));
        } else if ((m = Pattern.compile("GET /1.2/trips/(\\d+)/track").matcher(call)).matches()) {
            if (!tracks.containsKey(m.group(1))) {
                throw fail(404, 10, "No such trip");
            }
            return map("result", tracks.get(m.group(1)));
        }
        throw fail(404, 15, "Not supported: " + call);
    }

    /**
     * Takes the app's trip file (a JSON array of trips) into the profile: each trip becomes a TRIP
     * event with its track (and a map_uri of it); each trouble-code reading is set against the
     * profile's last one: codes new in it make an OCCURRED_ERRORS event, codes gone from it (after
     * they were cleared) a FIXED_ERRORS event. An empty reading holds no codes.
     */
    private boolean upload(Car car, String file) {
        List<Map<String, Object>> trips;
        try {
            trips = gson.fromJson(file, new TypeToken<List<Map<String, Object>>>() {}.getType());
        } catch (RuntimeException e) {
            return false;
        }
        for (Map<String, Object> t : trips) {
            Map<?, ?> trip = (Map<?, ?>) t.get("trip");
            long start = ((Double) trip.get("start")).longValue();
            long end = ((Double) trip.get("end")).longValue();
            double mileage = (Double) trip.get("mileage");
            double fuel = (Double) trip.get("fuel");
            String id = String.valueOf(++lastId);
            List<Object> coords = new ArrayList<>();
            for (Object o : (List<?>) t.get("track")) {
                String[] v = ((String) ((Map<?, ?>) o).get("v")).split("#");
                coords.add(map("t", start + ((Double) ((Map<?, ?>) o).get("t")).longValue() * 1000, "type", Integer.parseInt(v[2]),
                        "lat", Double.parseDouble(v[0]), "lon", Double.parseDouble(v[1])));
            }
            List<Object> behaviors = new ArrayList<>();
            List<Object> types = new ArrayList<>();
            for (Object o : (List<?>) t.get("behaviors")) {
                Map<?, ?> b = (Map<?, ?>) o;
                behaviors.add(map("t", ((Double) b.get("t")).longValue() * 1000, "type", b.get("type"), "lat", b.get("lat"), "lon", b.get("lon")));
                types.add(b.get("type"));
            }
            tracks.put(id, map("coords", coords, "behaviors", behaviors));
            car.mileage += mileage;
            car.fuel += fuel;
            car.hours += (end - start) / 3600000.0;
            car.behaviors += behaviors.size();
            User user = car.user;
            car.events.add(map("type", "TRIP", "id", id, "description", car.title(), "t", end, "t_start", start, "t_end", end,
                    "mileage", mileage, "fuel", fuel, "money", fuel * user.fuelPrice,
                    "currency", user.currency, "consumption", mileage > 0 ? fuel / mileage * 100 : 0, "behaviors", types,
                    "map_uri", coords.isEmpty() ? null : mapUri(coords)));
            Object readings = ((Map<?, ?>) t.get("indicators")).get("1998");
            for (Object o : readings == null ? Collections.emptyList() : (List<?>) readings) {
                Set<String> read = new LinkedHashSet<>();
                for (String code : ((String) ((Map<?, ?>) o).get("v")).split(",")) {
                    if (!code.trim().isEmpty()) {
                        read.add(code.trim());
                    }
                }
                long at = start + ((Double) ((Map<?, ?>) o).get("t")).longValue() * 1000;
                Set<String> fixed = new LinkedHashSet<>(car.codes);
                fixed.removeAll(read);
                addErrors(car, "FIXED_ERRORS", at, fixed);
                Set<String> occurred = new LinkedHashSet<>(read);
                occurred.removeAll(car.codes);
                addErrors(car, "OCCURRED_ERRORS", at, occurred);
                car.codes.clear();
                car.codes.addAll(read);
            }
        }
        return true;
    }

    /** An OCCURRED_ERRORS or FIXED_ERRORS event of the codes, when there are any. */
    private static void addErrors(Car car, String type, long t, Set<String> codes) {
        List<Object> dtcs = new ArrayList<>();
        for (String code : codes) {
            dtcs.add(map("code", code, "title", CODE.matcher(code).matches() ? trouble(code, 0).get("description") : code));
        }
        if (!dtcs.isEmpty()) {
            car.events.add(map("type", type, "t", t, "dtcs", dtcs));
        }
    }

    /**
     * A static-map URL of a track on this server, in the shape of the sample trip's: start and
     * finish markers, a path for each run of points of one consumption level, zoom and size.
     */
    private String mapUri(List<Object> coords) {
        Map<?, ?> first = (Map<?, ?>) coords.get(0);
        StringBuilder uri = new StringBuilder(root).append("/maps/api/staticmap?markers=")
                .append(encode("icon:" + MARKER_ICONS + "ic_st24.png|" + latLon(first)))
                .append("&markers=").append(encode("icon:" + MARKER_ICONS + "ic_sp24.png|" + latLon((Map<?, ?>) coords.get(coords.size() - 1))));
        StringBuilder path = null;
        Object type = null;
        double span = 0;
        for (Object o : coords) {
            Map<?, ?> point = (Map<?, ?>) o;
            if (!point.get("type").equals(type)) {
                if (path != null) {
                    uri.append("&path=").append(encode(path.append('|').append(latLon(point)).toString()));
                }
                type = point.get("type");
                path = new StringBuilder("color:0x").append(PATH_COLORS[Math.max(0, Math.min(3, (Integer) type))]).append("|weight:2");
            }
            path.append('|').append(latLon(point));
            span = Math.max(span, Math.max(Math.abs((Double) point.get("lat") - (Double) first.get("lat")),
                    Math.abs((Double) point.get("lon") - (Double) first.get("lon"))));
        }
        int zoom = span > 0 ? (int) Math.max(1, Math.min(14, Math.log(360 / span) / Math.log(2))) : 14;
        return uri.append("&path=").append(encode(path.toString())).append("&zoom=").append(zoom).append("&size=300x150").toString();
    }

    private static String latLon(Map<?, ?> point) {
        return String.format(Locale.US, "%.4f,%.4f", point.get("lat"), point.get("lon"));
    }

    /** The picture of a static-map URL: a plain image of the size it asks for. */
    private static byte[] staticMap(Request r) {
        // Only the size parameter is read here. The markers, paths and zoom in the URL are
        // ignored, so the result is a flat image of one colour at the asked width and height. The
        // Google Static Maps API instead draws the map with those markers and paths.
        String[] size = String.valueOf(r.q("size")).split("x");
        BufferedImage image = new BufferedImage(number(size[0]), number(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE8E4DA));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    // ---- the push-token server ----

    private Object fcm(Request r, String path) {
        User user = auth(r);
        Map<String, Object> body = r.json();
        if (path.equals("/fcm/register") && body.get("registration_token") != null) {
            user.pushTokens.add((String) body.get("registration_token"));
            return null;
        } else if (path.equals("/fcm/confirm") && user.pushTokens.contains(body.get("registration_token"))) {
            received.add(map("user", user.id, "confirmed", body.get("message_id")));
            return null;
        }
        throw fail(400, 11, "Invalid arguments");
    }

    // ---- Zendesk API v2 ----

    private Object zendesk(Request r, String path) {
        String auth = r.header("Authorization");
        // Any Authorization header that starts with "Basic " passes, whatever credentials it
        // carries. Zendesk itself checks the credentials and rejects wrong ones.
        if (auth == null || !auth.startsWith("Basic ")) {
            throw new Fail(401, map("error", "Couldn't authenticate you"));
        }
        String call = r.method + " " + path;
        Matcher m;
        if (call.equals("GET /users.json")) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> u : zendeskUsers) {
                if (String.valueOf(u.get("email")).equalsIgnoreCase(r.q("query"))) {
                    found.add(u);
                }
            }
            return map("users", found);
        } else if (call.equals("POST /users.json")) {
            Map<?, ?> user = (Map<?, ?>) r.json().get("user");
            for (Map<String, Object> u : zendeskUsers) {
                if (String.valueOf(u.get("email")).equalsIgnoreCase((String) user.get("email"))) {
                    throw new Fail(422, map("error", "RecordInvalid", "description", "Email is already being used"));
                }
            }
            Map<String, Object> created = map("id", (long) ++lastId, "name", user.get("name"), "email", user.get("email"));
            zendeskUsers.add(created);
            return map("user", created);
        } else if ((m = Pattern.compile("GET /users/(\\d+)/tickets/requested.json").matcher(call)).matches()) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> ticket : tickets) {
                if (ticket.get("requester_id").equals(Long.parseLong(m.group(1)))) {
                    found.add(ticket);
                }
            }
            return map("tickets", found);
        } else if (call.equals("POST /tickets.json")) {
            Map<?, ?> ticket = (Map<?, ?>) r.json().get("ticket");
            long requester = ((Double) ticket.get("requester_id")).longValue();
            Map<String, Object> created = map("id", (long) ++lastId, "requester_id", requester,
                    "submitter_id", requester, "subject", ticket.get("subject"),
                    "description", ticket.get("description"), "status", "new");
            tickets.add(created);
            comments.put(created.get("id"), new ArrayList<>(Collections.singletonList(ticket.get("description"))));
            return map("ticket", created);
        } else if ((m = Pattern.compile("PUT /tickets/(\\d+).json").matcher(call)).matches()) {
            Map<?, ?> update = (Map<?, ?>) r.json().get("ticket");
            for (Map<String, Object> ticket : tickets) {
                if (ticket.get("id").equals(Long.parseLong(m.group(1)))) {
                    ticket.put("status", update.get("status") != null ? update.get("status") : ticket.get("status"));
                    Map<?, ?> comment = (Map<?, ?>) update.get("comment");
                    if (comment != null) {
                        List<Object> attachments = new ArrayList<>();
                        for (Object token : comment.get("uploads") == null ? Collections.emptyList() : (List<?>) comment.get("uploads")) {
                            if (uploads.containsKey(token)) {
                                attachments.addAll(uploads.remove(token));
                            }
                        }
                        comments.get(ticket.get("id")).add(map("body", comment.get("body"), "attachments", attachments));
                    }
                    return map("ticket", ticket);
                }
            }
            throw new Fail(404, map("error", "RecordNotFound"));
        } else if (call.equals("POST /uploads.json")) {
            String token = r.q("token") != null ? r.q("token") : UUID.randomUUID().toString();
            if (!uploads.containsKey(token)) {
                uploads.put(token, new ArrayList<>());
            }
            // Only the file name and the byte count are kept; the uploaded bytes themselves are
            // dropped. Zendesk stores the uploaded file, so it can be served back later as the
            // attachment's content.
            uploads.get(token).add(map("id", (long) ++lastId, "file_name", r.q("filename"), "size", r.body.length));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return map("upload", map("token", token, "attachments", uploads.get(token),
                    "expires_at", iso.format(new Date(System.currentTimeMillis() + 3 * 86400000L))));
        }
        throw new Fail(404, map("error", "InvalidEndpoint"));
    }

    // ---- the Leadvertex order API ----

    private Object leadvertex(Request r, String path) {
        Map<String, List<String>> form = Request.parse(new String(r.body, StandardCharsets.UTF_8));
        if (!path.equals("/addOrder.html") || r.q("token") == null || !form.containsKey("phone")) {
            throw new Fail(400, "\"error\"");
        }
        received.add(map("order", ++lastId, "phone", form.get("phone").get(0),
                "comment", form.containsKey("comment") ? form.get("comment").get(0) : ""));
        return map("OK", lastId);
    }

    // ---- state ----

    private static final class User {
        int id;
        String email, phone, login, fullname, password, source;
        Integer cityId;
        String currency = "RUB";
        /** 0 until the user sets a price. */
        double fuelPrice;
        Car current;
        final List<Car> cars = new ArrayList<>();
        final List<String> pushTokens = new ArrayList<>();
    }

    /** A vehicle profile with its events and running totals. */
    private static final class Car {
        int id, year, behaviors;
        User user;
        Mod mod;
        double mileage, fuel, hours;
        final Set<String> codes = new LinkedHashSet<>();
        final List<Map<String, Object>> events = new ArrayList<>();

        String title() {
            return mod.vendor + " " + mod.auto + " " + mod.name + ", " + year;
        }

        double averageConsumption() {
            return mileage > 0 ? fuel / mileage * 100 : 0;
        }

        /** 0 average speed, 1 distance, 2 safety: 100 less 10 for each driving event per 100 km. */
        double score(int by) {
            return by == 0 ? (hours > 0 ? mileage / hours : 0) : by == 1 ? mileage
                    : Math.max(0, 100 - (mileage > 0 ? behaviors * 1000 / mileage : 0));
        }
    }

    private static final class Mod {
        int id, vendorId, autoId, bodyId, from, to, cylinders, tank, gears;
        String vendor, auto, body, name, fuel, gearbox;
        double cuIn, consumption;
    }

    private User newUser(String password) {
        User user = new User();
        user.id = ++lastId;
        user.password = password;
        users.add(user);
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private User auth(Request r) {
        User user = tokens.get(r.header("X-bradaZo-token"));
        if (user == null) {
            throw fail(401, 3, "Invalid token");
        }
        return user;
    }

    private Car car(String id) {
        for (Car car : cars) {
            if (String.valueOf(car.id).equals(id)) {
                return car;
            }
        }
        return null;
    }

    private Map<String, Object> profile(Car car) {
        User user = car.user;
        double monthFuel = 0;
        for (Map<String, Object> event : car.events) {
            if ("TRIP".equals(event.get("type")) && (Long) event.get("t_end") > System.currentTimeMillis() - 30 * 86400000L) {
                monthFuel += (Double) event.get("fuel");
            }
        }
        Map<String, Object> vehicle = map("automobileId", car.mod.autoId, "automobileName", car.mod.auto,
                "name", car.mod.vendor + " " + car.mod.auto, "modificationId", car.mod.id, "modificationName", car.mod.name,
                "vendorId", car.mod.vendorId, "vendorName", car.mod.vendor, "year", car.year, "fuelType", car.mod.fuel,
                "fuelTank", car.mod.tank, "transmission", map("type", car.mod.gearbox, "gears", car.mod.gears));
        double consumption = car.averageConsumption();
        return map("profileId", car.id, "userId", user.id, "login", user.login, "fullname", user.fullname,
                "hometown", user.cityId == null ? null : cityName(user.cityId),
                "cityId", user.cityId, "countryId", user.cityId == null ? null : user.cityId / 100,
                "economy", consumption > 0 ? Math.min(100, 100 * car.mod.consumption / consumption) : 0, "safety", car.score(2),
                "averageCons", String.format(Locale.US, "%.1f", consumption),
                "monthMoney", String.format(Locale.US, "%.2f", monthFuel * user.fuelPrice),
                "monthFuel", monthFuel, "currency", user.currency, "vehicle", vehicle);
    }

    private static String cityName(int id) {
        int country = id / 100 - 1;
        int city = id % 100;
        return country >= 0 && country < COUNTRIES.length && city > 0 && city < COUNTRIES[country].length
                ? COUNTRIES[country][city] : null;
    }

    // ---- helpers ----

    private static int idOf(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name) + 1;
    }

    /** Phone numbers are the same when their digits are: +7(916)123-45-67 is +79161234567. */
    private static boolean samePhone(String a, String b) {
        return a != null && b != null && a.replaceAll("\\D", "").equals(b.replaceAll("\\D", ""));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object result) {
        return map("result", result);
    }

    /** The backend's error body: {"error":{"code":..,"text":..,"details":..}}. */
    private static Map<String, Object> error(int code, String text) {
        return map("error", map("code", code, "text", text, "details", ""));
    }

    private static Fail fail(int status, int code, String text) {
        return new Fail(status, error(code, text));
    }

    /** An answer other than 200. */
    private static final class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A request read whole: query, headers and body, with multipart parts when sent so. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, byte[]> parts = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            query = parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            body = out.toByteArray();
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9);
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                    if (split > 0 && name.find() && name.start() < split) {
                        parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
        }

        static Map<String, List<String>> parse(String encoded) {
            Map<String, List<String>> values = new HashMap<>();
            for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    String key = URLDecoder.decode(kv[0], "UTF-8");
                    if (!values.containsKey(key)) {
                        values.put(key, new ArrayList<>());
                    }
                    values.get(key).add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return values;
        }

        String q(String name) {
            return query.containsKey(name) ? query.get(name).get(0) : null;
        }

        List<String> all(String name) {
            return query.containsKey(name) ? query.get(name) : Arrays.<String>asList();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A text part; Retrofit sends numbers as JSON, e.g. 2015. */
        String part(String name) {
            return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
        }

        Map<String, Object> json() {
            Map<String, Object> map = new Gson().fromJson(new String(body, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {}.getType());
            return map == null ? new HashMap<>() : map;
        }
    }
}
