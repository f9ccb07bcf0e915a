// Stand-in for the backoffice web service, which can't be had here: a small working replacement
// that serves the content of data.json beside it and keeps what the app sends it. It speaks what
// WebService asks: POST /<Method> with AppId and the call's arguments as form fields, answered
// with JSON, and GET /images/<file> for the images. It listens on loopback only; the README gives
// the command that starts it.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackofficeStub {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** What the app has sent: device registration ids, reservations and orders (their form fields). */
    public final List<String> devices = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<>());

    private final File dir;
    private final JSONObject apps;
    private final HttpServer server;
    private int nextOrderNr = 1001;

    public BackofficeStub(File dir, int port) throws Exception {
        this.dir = dir;
        apps = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject("apps");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Usage: BackofficeStub PORT (run from the project's folder). */
    public static void main(String[] args) throws Exception {
        BackofficeStub stub = new BackofficeStub(new File("stubs/backoffice"), Integer.parseInt(args[0]));
        System.out.println("Backoffice stand-in at http://127.0.0.1:" + stub.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("images/")) {
                File f = new File(dir, path);
                if (!f.getParentFile().getName().equals("images") || !f.isFile()) {
                    send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject app = apps.optJSONObject(String.valueOf(form.get("AppId")));
            JSONObject answer = app == null ? null : answer(path, app, form, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            if (answer == null) {
                sendJson(ex, 404, new JSONObject().put("Error", "unknown app, method or item"));
            } else {
                sendJson(ex, 200, answer);
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 400, new JSONObject().put("Error", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    /** The answer to one call, or null for an unknown method or item. */
    private JSONObject answer(String method, JSONObject app, Map<String, String> form, String base) throws Exception {
        switch (method) {
            case "GetLanguages": {
                JSONObject o = new JSONObject();
                for (String name : new String[] {"Languages", "BackgroundColour", "TextColour", "ButtonBackgroundColour",
                        "ButtonTextColour", "AppName", "showPlanButton", "showPlanSearch"}) {
                    o.put(name, app.get(name));
                }
                return o.put("HeaderImage", base + "images/" + app.getString("HeaderImage"));
            }
            case "GetButtons":
                return app.getJSONObject("Buttons").getJSONObject(lang(app, form));
            case "GetSettings": {
                String lang = lang(app, form);
                JSONObject s = app.getJSONObject("Settings").getJSONObject(lang);
                JSONArray facilities = new JSONArray();
                JSONArray all = app.getJSONArray("Facilities");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject f = all.getJSONObject(i);
                    facilities.put(new JSONObject().put("Id", f.getInt("Id")).put("Type", f.getInt("Type"))
                            .put("Name", text(f, "Name", lang)).put("ListImage", f.getString("ListImage"))
                            .put("ListImageUrl", base + "images/" + f.getString("ListImage")));
                }
                return new JSONObject().put("WelcomeTextHTML", s.getString("WelcomeTextHTML"))
                        .put("BannerText", s.getString("BannerText")).put("FacilitiesListType", s.getInt("FacilitiesListType"))
                        .put("HeaderImage", base + "images/" + s.getString("HeaderImage"))
                        .put("BodyImage", base + "images/" + s.getString("BodyImage")).put("Facilities", facilities);
            }
            case "GetFacility": {
                String lang = lang(app, form);
                JSONObject f = app.getJSONObject("FacilityPages").optJSONObject(form.get("Id"));
                if (f == null) return null;
                JSONObject o = new JSONObject().put("Name", text(f, "Name", lang)).put("TextHTML", text(f, "TextHTML", lang))
                        .put("BannerText", text(f, "BannerText", lang)).put("SlideshowImages", f.optJSONArray("SlideshowImages"));
                for (String image : new String[] {"Image1", "Image2"}) {
                    if (f.has(image)) o.put(image, base + "images/" + f.getString(image));
                }
                return o;
            }
            case "GetRecreation":
                return recreation(app, form);
            case "submitRegistration":
                return new JSONObject().put("Success", register(app, form));
            case "registerGCMAndroidDevice":
                devices.add(form.get("RegId"));
                return new JSONObject().put("Success", true);
            case "getPlanFilePart":
                return new JSONObject().put("FilePart", app.getJSONObject("Plans").optString(form.get("Reference"), ""));
            case "GetOrderFacility": {
                String lang = lang(app, form);
                JSONObject f = app.getJSONObject("OrderFacilities").optJSONObject(form.get("Id"));
                if (f == null) return null;
                JSONArray articles = new JSONArray();
                for (int i = 0; i < f.getJSONArray("Articles").length(); i++) {
                    JSONObject a = f.getJSONArray("Articles").getJSONObject(i);
                    articles.put(new JSONObject().put("Id", a.getInt("Id")).put("Price", a.getDouble("Price"))
                            .put("IconUrl", a.getString("IconUrl")).put("ImageUrl", a.getString("ImageUrl"))
                            .put("Name", text(a, "Name", lang)).put("Description", text(a, "Description", lang))
                            .put("Unit", text(a, "Unit", lang)));
                }
                JSONObject o = new JSONObject().put("BannerText", text(f, "BannerText", lang))
                        .put("StartText", text(f, "StartText", lang)).put("Articles", articles);
                for (String name : new String[] {"OrderDays", "OrderTimesFrom", "OrderTimesTo", "MinimalMinutesBefore",
                        "CanDeliver", "CanPickup"}) {
                    o.put(name, f.get(name));
                }
                return o;
            }
            case "CreateOrder":
                return createOrder(app, form);
            default:
                return null;
        }
    }

    /** From today plus DaysOffset, NextDays dates, each with the programme's slots on its weekday. */
    private JSONObject recreation(JSONObject app, Map<String, String> form) throws Exception {
        String lang = lang(app, form);
        JSONObject r = app.getJSONObject("Recreations").optJSONObject(form.get("Id"));
        if (r == null) return null;
        LocalDate first = LocalDate.now().plusDays(Integer.parseInt(form.get("DaysOffset")));
        int days = Integer.parseInt(form.get("NextDays"));
        JSONArray slots = r.getJSONArray("Slots");
        JSONArray dates = new JSONArray();
        for (int i = 0; i < days; i++) {
            LocalDate d = first.plusDays(i);
            JSONArray times = new JSONArray();
            for (int s = 0; s < slots.length(); s++) {
                JSONObject slot = slots.getJSONObject(s);
                if (DayOfWeek.valueOf(slot.getString("Weekday")) != d.getDayOfWeek()) continue;
                times.put(new JSONObject().put("id", slot.getInt("id"))
                        .put("start", d.format(DATE) + " " + slot.getString("Time"))
                        .put("end", d.format(DATE) + " " + slot.getString("End"))
                        .put("Time", slot.getString("Time") + " - " + slot.getString("End"))
                        .put("Text", text(slot, "Text", lang)).put("TakesReservations", slot.getBoolean("TakesReservations")));
            }
            dates.put(new JSONObject().put("Date", d.format(DATE)).put("RecreationDateTimes", times));
        }
        return new JSONObject().put("Name", text(r, "Name", lang)).put("BannerText", text(r, "BannerText", lang))
                .put("PeriodFrom", first.format(DATE)).put("PeriodTo", first.plusDays(days - 1).format(DATE))
                .put("RecreationDates", dates);
    }

    /** Kept when the slot takes reservations and name, reference and age are given. */
    private boolean register(JSONObject app, Map<String, String> form) throws Exception {
        boolean known = false;
        JSONObject recreations = app.getJSONObject("Recreations");
        for (Iterator<String> ids = recreations.keys(); ids.hasNext(); ) {
            JSONArray slots = recreations.getJSONObject(ids.next()).getJSONArray("Slots");
            for (int s = 0; s < slots.length(); s++) {
                JSONObject slot = slots.getJSONObject(s);
                known |= String.valueOf(slot.getInt("id")).equals(form.get("Id")) && slot.getBoolean("TakesReservations");
            }
        }
        if (!known || blank(form.get("FirstName")) || blank(form.get("LastName")) || blank(form.get("Reference"))
                || blank(form.get("Age")) || form.get("Age").equals("0")) {
            return false;
        }
        registrations.add(form);
        return true;
    }

    private synchronized JSONObject createOrder(JSONObject app, Map<String, String> form) throws Exception {
        JSONObject refused = new JSONObject().put("Success", false);
        JSONObject f = app.getJSONObject("OrderFacilities").optJSONObject(form.get("Id"));
        if (f == null) return refused;
        List<Integer> articles = new ArrayList<>();
        for (int i = 0; i < f.getJSONArray("Articles").length(); i++) {
            articles.add(f.getJSONArray("Articles").getJSONObject(i).getInt("Id"));
        }
        JSONArray lines = new JSONArray(form.get("OrderLines"));
        boolean any = false;
        for (int i = 0; i < lines.length(); i++) {
            if (!articles.contains(lines.getJSONObject(i).getInt("ArticleId"))) return refused;
            any |= lines.getJSONObject(i).getInt("Count") > 0;
        }
        String method = form.get("Method");
        boolean offered = ("1".equals(method) && f.getBoolean("CanDeliver")) || ("2".equals(method) && f.getBoolean("CanPickup"));
        if (!any || !offered) return refused;
        String orderNr = String.valueOf(nextOrderNr++);
        form.put("OrderNr", orderNr);
        orders.add(form);
        return new JSONObject().put("Success", true).put("OrderNr", orderNr);
    }

    /** The LanguageId asked for, which must be one of the app's languages. */
    private static String lang(JSONObject app, Map<String, String> form) throws Exception {
        JSONArray langs = app.getJSONArray("Languages");
        for (int i = 0; i < langs.length(); i++) {
            if (String.valueOf(langs.getJSONObject(i).getInt("LanguageId")).equals(form.get("LanguageId"))) {
                return form.get("LanguageId");
            }
        }
        throw new IllegalArgumentException("unknown language " + form.get("LanguageId"));
    }

    /** The text in lang, or null where the item has none, as the backoffice leaves an empty field out. */
    private static String text(JSONObject o, String name, String lang) throws Exception {
        return o.has(name) ? o.getJSONObject(name).getString(lang) : null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
