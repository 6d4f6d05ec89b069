// Stand-in for the SB API, Procurios API and barcode-image servers the app talks to; in-memory state seeded from seed.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server for both backends: SB API under /sb/, Procurios API under /pro/, stored images under
 * /files/<name> and Code 128 barcode images under /barcode/?text=..&size=..
 */
public class StandInBackend {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> PROFILE_KEYS = Arrays.asList("initials", "firstName", "insertion", "lastName",
            "gender", "emailAddress", "mobilePhoneNumber", "companyName", "jobTitle", "pictureUrl", "branche",
            "myGroup", "city", "skype", "summary", "country", "expertise", "vazoMember");

    private static class Person {
        JsonObject profile = new JsonObject();
        boolean visible = true;
        String parkingBarcode;
        Set<String> favourites = new HashSet<>();
    }

    private static class Ticket {
        String code, event, barcode;
        Person person;
        boolean present;
    }

    private static class Message {
        long id;
        String from, to, text, datetime, readDatetime;
    }

    private static class Photo {
        String event, ticketCode, url, createdBy, datetime, text;
    }

    private static class Shout {
        long id;
        String event, ticketCode, date, content;
    }

    private static class Entry {
        String event, what, fullName, avatar, mediaurl, content, timestamp;
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String filesUrl;
    private String mainEventId, headerImage;
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, Person> people = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();  // by ticket code
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> seedFiles = new HashSet<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<Shout> shouts = new ArrayList<>();
    private final List<Entry> timeline = new ArrayList<>();
    private final Set<String> votes = new HashSet<>();                  // "<ticketCode>|<questionid>"
    private final Map<String, Integer> invites = new HashMap<>();       // "<sender e-mail>|<eventID>"
    private long nextMessageId = 1, nextShoutId = 1;
    private int nextCode = 5001, nextFile = 1;

    private StandInBackend(int port) throws IOException {
        // Binds only to the loopback address, so only clients on the same machine can reach it,
        // unlike the public servers it imitates; port 0 picks a free port, which filesUrl then
        // reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        filesUrl = "http://localhost:" + server.getAddress().getPort() + "/files";
        // All state is built in memory from seed.json at start-up and is never written back, so
        // every change made through the calls is lost when the process stops.
        seed();
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static StandInBackend start(int port) {
        try {
            return new StandInBackend(port);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in backend cannot listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in backend listening on http://localhost:" + backend.server.getAddress().getPort()
                + "/ (SB API /sb/, Procurios API /pro/, images /files/, barcodes /barcode/?text=)");
    }

    // ---------------------------------------------------------------- seed

    private void seed() throws IOException {
        InputStream in = StandInBackend.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("standin/seed.json is not on the class path");
        String text = new String(readAll(in), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{files}/([A-Za-z0-9._-]+)").matcher(text);
        while (m.find()) seedFiles.add(m.group(1));
        JsonObject seed = new JsonParser().parse(text.replace("{files}", filesUrl)).getAsJsonObject();

        mainEventId = seed.get("mainEventId").getAsString();
        headerImage = seed.get("headerImage").getAsString();
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            events.put(ev.get("eventcode").getAsString(), ev);
        }
        for (JsonElement e : seed.getAsJsonArray("people")) {
            JsonObject o = e.getAsJsonObject();
            Person p = person(o.get("emailAddress").getAsString());
            for (String k : PROFILE_KEYS) if (o.has(k)) p.profile.addProperty(k, o.get(k).getAsString());
            p.visible = o.get("isVisible").getAsBoolean();
            p.parkingBarcode = str(o, "parkingBarcode");
            for (JsonElement f : o.getAsJsonArray("favourites")) p.favourites.add(f.getAsString());
            for (JsonElement te : o.getAsJsonArray("tickets")) {
                JsonObject t = te.getAsJsonObject();
                Ticket ticket = addTicket(p, t.get("eventId").getAsString(), t.get("ticketCode").getAsString());
                if (t.has("barcode")) ticket.barcode = t.get("barcode").getAsString();
                ticket.present = t.has("isPresent") && t.get("isPresent").getAsBoolean();
            }
        }
        for (JsonObject ev : events.values()) {
            String id = ev.get("eventcode").getAsString();
            for (JsonElement e : ev.getAsJsonArray("push")) {
                JsonObject push = e.getAsJsonObject();
                addEntry(id, "pushbericht", ev.get("naam").getAsString(), "", "",
                        push.get("text").getAsString(), push.get("placement_date").getAsString() + ":00");
            }
            for (JsonElement e : ev.getAsJsonArray("shouts")) {
                JsonObject o = e.getAsJsonObject();
                Shout s = new Shout();
                s.id = o.get("id").getAsLong();
                s.event = id;
                s.ticketCode = o.get("ticketcode").getAsString();
                s.date = o.get("date").getAsString();
                s.content = o.get("content").getAsString();
                shouts.add(s);
                nextShoutId = Math.max(nextShoutId, s.id + 1);
                Person p = tickets.get(s.ticketCode).person;
                addEntry(id, "newshout", fullName(p), pic(p), "", s.content, s.date + ":00");
            }
            for (JsonElement e : ev.getAsJsonArray("photos")) {
                JsonObject o = e.getAsJsonObject();
                Photo ph = new Photo();
                ph.event = id;
                ph.ticketCode = o.get("ticketCode").getAsString();
                ph.createdBy = fullName(tickets.get(ph.ticketCode).person);
                ph.url = o.get("photoUrl").getAsString();
                ph.datetime = o.get("photoDatetime").getAsString();
                ph.text = o.get("photoText").getAsString();
                photos.add(ph);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            addMessage(o.get("from").getAsString(), o.get("to").getAsString(), o.get("text").getAsString(),
                    o.get("datetime").getAsString()).readDatetime = str(o, "readDatetime");
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            byte[] body = readAll(ex.getRequestBody());
            System.out.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            JsonObject reply;
            try {
                form(ex.getRequestURI().getRawQuery(), params);
                form(new String(body, StandardCharsets.UTF_8), params);
                if (path.startsWith("/files/")) {
                    byte[] file = file(path.substring("/files/".length()));
                    if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, file.length > 1 && file[0] == (byte) 0xFF ? "image/jpeg" : "image/png", file);
                    return;
                }
                if (path.startsWith("/barcode")) {
                    send(ex, 200, "image/png", barcode(params.get("text"), params.get("size")));
                    return;
                }
                // All SB and Procurios calls run one at a time under this object's lock, so the
                // shared maps and lists need no other guard; the file and barcode paths stay
                // outside it, and file() takes the same lock itself.
                synchronized (this) {
                    if (path.startsWith("/sb/")) reply = sb(path.substring(4), params);
                    else if (path.startsWith("/pro/")) reply = pro(path.substring(5), params);
                    else reply = error("Unknown path " + path);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = error("Stand-in backend could not handle " + path + ": " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", (GSON.toJson(reply) + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- SB API

    private JsonObject sb(String path, Map<String, String> q) {
        String call = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        JsonObject ev = events.get(param(q, "eventcode"));
        boolean html = "true".equals(q.get("html"));
        switch (call) {
            case "getEventHeader": {
                JsonObject o = new JsonObject();
                o.addProperty("headerImage", headerImage);
                return o;
            }
            case "getEvents": {
                JsonArray list = new JsonArray();
                for (JsonObject e : events.values()) {
                    if (!mainEventId.equals(e.get("parent").getAsString())) continue;
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"naam", "datum", "content", "eventcode", "aantalintroducees"}) o.add(k, e.get(k));
                    list.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("events", list);
                return o;
            }
            case "getInfoEvent":
                if (ev == null) return unknownEvent(q);
                if (html) return result(field(ev, "infoHtml"));
                JsonObject info = new JsonObject();
                info.add("eventnaam", ev.get("naam"));
                for (String k : new String[]{"info", "locationName", "locationAdress", "postal_city", "lat", "lon", "plattegrond",
                        "primaireColor", "secundaireColor", "tertiereColor", "event_hashtag", "locationInfo"}) info.add(k, ev.get(k));
                return result(info);
            case "getMedia":
                return ev == null ? unknownEvent(q) : result(field(ev, "mediaHtml"));
            case "getVazoAanHetWerk":
                return ev == null ? unknownEvent(q) : result(field(ev, "membersHtml"));
            case "getInfoLocation":
                return ev == null ? unknownEvent(q) : result(ev.get("locationInfo"));
            case "getLocationMap":
                if (ev == null) return unknownEvent(q);
                return result("<h2>" + ev.get("locationName").getAsString() + "</h2><img src=\""
                        + ev.get("plattegrond").getAsString() + "\" alt=\"floor map\" style=\"max-width:100vw\"/>");
            case "getMultiProgram":
                return ev == null ? unknownEvent(q) : result(field(ev, "program"));
            case "getPolls":
                return ev == null ? unknownEvent(q) : result(field(ev, "polls"));
            case "getQA":
                return ev == null ? unknownEvent(q) : result(field(ev, "qa"));
            case "getVazoLeden":
                return ev == null ? unknownEvent(q) : result(field(ev, "companies"));
            case "getPushMessages": {
                if (ev == null) return unknownEvent(q);
                JsonArray list = new JsonArray();
                JsonArray push = ev.getAsJsonArray("push");
                for (int i = push.size() - 1; i >= 0; i--) list.add(push.get(i));
                return result(list);
            }
            case "getTimeline": {
                if (ev == null) return unknownEvent(q);
                JsonArray list = new JsonArray();
                for (Entry e : entries(param(q, "eventcode"), "")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("content", e.content);
                    o.addProperty("what", e.what);
                    o.addProperty("FullName", e.fullName);
                    o.addProperty("avatar", e.avatar);
                    o.addProperty("mediaurl", e.mediaurl);
                    o.addProperty("timestamp", e.timestamp);
                    o.addProperty("niceTime", niceTime(e.timestamp));
                    list.add(o);
                }
                return result(list);
            }
            case "getTimelineCount": {
                JsonObject o = new JsonObject();
                o.addProperty("result", entries(param(q, "eventcode"), param(q, "datetime")).size());
                return o;
            }
            case "getshouts": {
                if (ev == null) return unknownEvent(q);
                JsonArray list = new JsonArray();
                for (int i = shouts.size() - 1; i >= 0; i--) {
                    Shout s = shouts.get(i);
                    if (!s.event.equals(param(q, "eventcode"))) continue;
                    Person p = tickets.get(s.ticketCode).person;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", String.valueOf(s.id));
                    o.addProperty("ticketcode", s.ticketCode);
                    o.addProperty("name", fullName(p));
                    o.addProperty("emailAddress", p.profile.get("emailAddress").getAsString());
                    o.addProperty("pictureUrl", pic(p));
                    o.addProperty("date", s.date);
                    o.addProperty("content", s.content);
                    list.add(o);
                }
                return result(list);
            }
            case "insertshout": {
                Ticket t = tickets.get(param(q, "ticketcode"));
                if (t == null) return error("Unknown ticket code: " + param(q, "ticketcode"));
                if (ev == null) return unknownEvent(q);
                Shout s = new Shout();
                s.id = nextShoutId++;
                s.event = param(q, "eventcode");
                s.ticketCode = t.code;
                s.date = now("yyyy-MM-dd HH:mm", null);
                s.content = param(q, "content");
                shouts.add(s);
                addEntry(s.event, "newshout", fullName(t.person), pic(t.person), "", s.content, now());
                return result("ok");
            }
            case "deleteshout":
                for (Shout s : shouts) {
                    if (String.valueOf(s.id).equals(param(q, "id"))) {
                        shouts.remove(s);
                        return result("ok");
                    }
                }
                return error("Unknown shout: " + param(q, "id"));
            case "addfotototimeline": {
                Ticket t = tickets.get(param(q, "ticketCode"));
                if (t == null) return error("Unknown ticket code: " + param(q, "ticketCode"));
                Photo last = null;
                for (Photo ph : photos) if (ph.ticketCode.equals(t.code)) last = ph;
                if (last == null) return error("No photo of " + t.code + " to add to the timeline");
                addEntry(eventOr(param(q, "subevent"), t), "addedphoto", fullName(t.person), pic(t.person), last.url, last.text, now());
                return result("ok");
            }
            case "addUserUpdateToTimeline": {
                Ticket t = tickets.get(param(q, "ticketCode"));
                if (t == null) return error("Unknown ticket code: " + param(q, "ticketCode"));
                String url = store(json(q, "relationData").get("mediaurl").getAsString());
                addEntry(eventOr(param(q, "subevent"), t), "updateUser", fullName(t.person), url, url, "", now());
                return result("ok");
            }
            case "userRegistered":
            case "relation/register": {
                Ticket t = tickets.get(param(q, "ticketCode"));
                if (t == null) return error("Unknown ticket code: " + param(q, "ticketCode"));
                String event = eventOr(param(q, call.equals("userRegistered") ? "eventID" : "subevent"), t);
                addEntry(event, "newuser", fullName(t.person), pic(t.person), "",
                        fullName(t.person) + " is registered for " + events.get(event).get("naam").getAsString(), now());
                return result("ok");
            }
            case "inviteIntroducee": {
                String email = param(q, "emailAddress"), event = param(q, "eventID");
                if (email.isEmpty()) return error("An e-mail address is required");
                if (!events.containsKey(event)) return error("Unknown event: " + event);
                String key = param(q, "sender_emailaddress").toLowerCase() + "|" + event;
                JsonElement allowed = events.get(event).get("aantalintroducees");
                int sent = invites.getOrDefault(key, 0);
                if (allowed != null && sent >= allowed.getAsInt())
                    return error("Je kunt voor dit evenement niet meer dan " + allowed.getAsInt() + " introducees uitnodigen");
                invites.put(key, sent + 1);
                JsonObject data = new JsonObject();
                for (String k : new String[]{"firstName", "insertion", "lastName"}) data.addProperty(k, param(q, k));
                Ticket t = invite(email, event, data);
                // Only prints the invitation mail to the console; no e-mail is sent.
                System.out.println("[standin] MAIL to " + email + ": invited by " + param(q, "sender_emailaddress")
                        + " to event " + event + ", ticket code " + t.code);
                return result("ok");
            }
            case "registerUser": {
                String email = param(q, "email");
                if (email.isEmpty()) return error("An e-mail address is required");
                Person existing = people.get(email.toLowerCase());
                if (existing != null && ticketOf(existing, mainEventId) != null) return error(email + " is already registered");
                Person p = person(email);
                JsonObject data = new JsonObject();
                for (String k : new String[]{"firstName", "insertion", "lastName"}) data.addProperty(k, param(q, k));
                applyProfile(p, data);
                Ticket t = issue(p, mainEventId);
                // Only prints the registration mail to the console; no e-mail is sent.
                System.out.println("[standin] MAIL to " + email + ": registered, ticket code " + t.code);
                return result(t.code);
            }
            case "resetPassword": {
                Person p = people.get(param(q, "emailaddress").toLowerCase());
                if (p == null) return error("Unknown e-mail address: " + param(q, "emailaddress"));
                Ticket first = null;
                for (Ticket t : tickets.values()) {
                    if (t.person != p) continue;
                    if (first == null || t.event.equals(mainEventId)) first = t;
                    // Prints one console line per ticket of this person instead of sending a mail;
                    // the reply carries the code of the main-event ticket if the person has one,
                    // else the first ticket found.
                    System.out.println("[standin] MAIL to " + param(q, "emailaddress") + ": ticket code for event " + t.event + " is " + t.code);
                }
                JsonObject o = new JsonObject();
                o.addProperty("ticketCode", first == null ? "" : first.code);
                return o;
            }
            case "validateTicketCode": {
                JsonObject o = new JsonObject();
                o.addProperty("exist", !tickets.containsKey(param(q, "ticketcode")));
                return o;
            }
            case "registerVote": {
                String qid = param(q, "questionid"), aid = param(q, "answerid"), tc = param(q, "ticketCode");
                boolean known = false;
                for (JsonObject e : events.values())
                    for (JsonElement poll : e.has("polls") ? e.getAsJsonArray("polls") : new JsonArray())
                        if (poll.getAsJsonObject().get("id").getAsString().equals(qid))
                            for (JsonElement a : poll.getAsJsonObject().getAsJsonArray("answers"))
                                known |= a.getAsJsonObject().get("id").getAsString().equals(aid);
                JsonObject o = new JsonObject();
                o.addProperty("status", !tickets.containsKey(tc) ? "unknown ticket code" : !known ? "unknown answer"
                        : votes.add(tc + "|" + qid) ? "ok" : "already voted");
                return o;
            }
            case "sendChatPushMessage":
                if (!people.containsKey(param(q, "emailaddress").toLowerCase()))
                    return error("No one to send the push to");   // no address in it: the app takes an error text holding "null" for no error
                // Only prints the push text to the console; no notification reaches any device.
                System.out.println("[standin] PUSH to " + param(q, "emailaddress") + ": " + param(q, "message"));
                return result("ok");
            default:
                return error("Unknown SB call: " + path);
        }
    }

    // ---------------------------------------------------------------- Procurios API

    private JsonObject pro(String path, Map<String, String> q) {
        String[] s = path.split("/", -1);
        String route = s[0] + "/" + (s.length > 1 ? s[1] : "");
        String code = s.length > 2 ? s[2] : "";
        String tail = s.length > 3 ? s[3] : "";
        Ticket me = tickets.get(code);
        JsonObject o = ok();
        switch (route) {
            case "relation/ticket_code":
                if (me == null) return error("Unknown ticket code: " + code);
                if (tail.isEmpty()) {
                    o.addProperty("eventId", me.event);
                    o.addProperty("ticketCode", me.code);
                    o.addProperty("isVisible", me.person.visible);
                    o.add("relationData", personJson(me, null));
                    return o;
                }
                if (tail.equals("update")) {
                    applyProfile(me.person, json(q, "relationData"));
                    return o;
                }
                if (tail.equals("invite")) {
                    JsonObject data = json(q, "relationData");
                    if (!data.has("emailAddress")) return error("An e-mail address is required");
                    String email = data.get("emailAddress").getAsString();
                    Ticket t = invite(email, me.event, data);
                    System.out.println("[standin] MAIL to " + email + ": invited by " + me.person.profile.get("emailAddress").getAsString()
                            + " to event " + me.event + ", ticket code " + t.code);
                    return o;
                }
                break;
            case "relation/register": {
                if (!events.containsKey(code)) return error("Unknown event: " + code);
                JsonObject data = json(q, "relationData");
                if (!data.has("emailAddress")) return error("An e-mail address is required");
                String email = data.get("emailAddress").getAsString();
                Person p = person(email);
                applyProfile(p, data);
                Ticket t = issue(p, code);
                // Only prints the registration mail to the console; no e-mail is sent.
                System.out.println("[standin] MAIL to " + email + ": registered for event " + code + ", ticket code " + t.code);
                o.addProperty("ticketCode", t.code);
                return o;
            }
            case "sub_events/main_event_id": {
                Person p = s.length == 5 && s[3].equals("email") ? people.get(s[4].toLowerCase()) : null;
                if (p == null) return error("Unknown e-mail address: " + (s.length == 5 ? s[4] : ""));
                String today = now("yyyy-MM-dd", null);
                JsonArray list = new JsonArray();
                for (Ticket t : tickets.values()) {
                    JsonObject ev = events.get(t.event);
                    if (t.person != p || !(t.event.equals(code) || ev.get("parent").getAsString().equals(code))) continue;
                    JsonObject e = new JsonObject();
                    e.addProperty("eventId", t.event);
                    e.addProperty("eventName", ev.get("naam").getAsString());
                    e.addProperty("isExpired", ev.get("endDate").getAsString().compareTo(today) < 0);
                    e.addProperty("ticketCode", t.code);
                    list.add(e);
                }
                o.add("ticketCodes", list);
                return o;
            }
            case "guest_list/ticket_code": {
                String event = me != null ? me.event : mainEventId;
                JsonArray list = new JsonArray();
                for (Ticket t : tickets.values()) {
                    if (t.event.equals(event) && (t.person.visible || (me != null && t.person == me.person))) list.add(personJson(t, me));
                }
                o.addProperty("eventId", event);
                o.addProperty("ticketCode", code);
                o.addProperty("isVisible", me == null || me.person.visible);
                o.add("guestListData", list);
                return o;
            }
            case "favourite/ticket_code": {
                if (me == null) return error("Unknown ticket code: " + code);
                JsonObject data = json(q, "favouriteData");
                if (!data.has("ticketCode")) return error("No ticketCode given");
                if (tail.equals("add")) me.person.favourites.add(data.get("ticketCode").getAsString());
                else if (tail.equals("remove")) me.person.favourites.remove(data.get("ticketCode").getAsString());
                else break;
                return o;
            }
            case "message/ticket_code": {
                JsonArray list = new JsonArray();
                if (tail.equals("send")) {
                    if (me == null) return error("Unknown ticket code: " + code);
                    JsonObject data = json(q, "messageData");
                    String to = data.has("recipientTicketCode") ? data.get("recipientTicketCode").getAsString() : "";
                    if (!tickets.containsKey(to)) return error("Unknown recipient: " + to);
                    o.addProperty("id", addMessage(me.code, to, data.get("text").getAsString(), now()).id);
                    return o;
                }
                if (!tail.isEmpty() && !tail.equals("unread") && !tail.equals("sent_to")) break;
                String other = s.length > 4 ? s[4] : "";
                List<Message> read = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {   // newest first
                    Message m = messages.get(i);
                    boolean match = tail.equals("sent_to") ? m.from.equals(code) && m.to.equals(other)
                            : m.to.equals(code) && (tail.isEmpty() || m.readDatetime == null);
                    if (!match) continue;
                    list.add(messageJson(m));
                    if (tail.isEmpty() && m.readDatetime == null) read.add(m);
                }
                for (Message m : read) m.readDatetime = now();
                o.add("messages", list);
                return o;
            }
            case "photo_gallery/ticket_code": {
                if (tail.equals("add")) {
                    if (me == null) return error("Unknown ticket code: " + code);
                    JsonObject data = json(q, "photoGalleryData");
                    Photo ph = new Photo();
                    ph.event = me.event;
                    ph.ticketCode = me.code;
                    ph.url = store(data.get("photoSource").getAsString());
                    ph.createdBy = fullName(me.person);
                    ph.datetime = now("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Europe/Amsterdam"));
                    ph.text = data.has("photoText") ? data.get("photoText").getAsString() : "";
                    photos.add(ph);
                    o.addProperty("photoUrl", ph.url);
                    return o;
                }
                if (!tail.isEmpty()) break;
                String event = me != null ? me.event : mainEventId;
                JsonArray list = new JsonArray();
                for (int i = photos.size() - 1; i >= 0; i--) {
                    Photo ph = photos.get(i);
                    if (!ph.event.equals(event)) continue;
                    JsonObject p = new JsonObject();
                    p.addProperty("photoUrl", ph.url);
                    p.addProperty("photoCreatedBy", ph.createdBy);
                    p.addProperty("photoDatetime", ph.datetime);
                    p.addProperty("photoText", ph.text);
                    list.add(p);
                }
                o.add("photos", list);
                return o;
            }
            case "barcode/ticket_code":
                if (me == null) return error("Unknown ticket code: " + code);
                o.addProperty("barcode", me.barcode);
                o.addProperty("parkingBarcode", me.person.parkingBarcode);
                return o;
        }
        return error("Unknown Procurios call: " + path);
    }

    // ---------------------------------------------------------------- state helpers

    /** Finds the person with this e-mail address, or creates one with empty profile fields. */
    private Person person(String email) {
        Person p = people.get(email.toLowerCase());
        if (p == null) {
            p = new Person();
            for (String k : PROFILE_KEYS) p.profile.addProperty(k, "");
            p.profile.addProperty("emailAddress", email);
            people.put(email.toLowerCase(), p);
        }
        return p;
    }

    private Ticket addTicket(Person p, String event, String code) {
        Ticket t = new Ticket();
        t.code = code;
        t.barcode = code;
        t.event = event;
        t.person = p;
        tickets.put(code, t);
        return t;
    }

    private Ticket ticketOf(Person p, String event) {
        for (Ticket t : tickets.values()) if (t.person == p && t.event.equals(event)) return t;
        return null;
    }

    /** The person's ticket code for the event; a new one when there is none yet. */
    private Ticket issue(Person p, String event) {
        Ticket t = ticketOf(p, event);
        if (t != null) return t;
        while (tickets.containsKey("TC" + nextCode)) nextCode++;
        return addTicket(p, event, "TC" + nextCode++);
    }

    /** An invited guest: a new person takes the profile fields given, a known one keeps theirs. */
    private Ticket invite(String email, String event, JsonObject data) {
        if (!people.containsKey(email.toLowerCase())) applyProfile(person(email), data);
        return issue(person(email), event);
    }

    private void applyProfile(Person p, JsonObject data) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            String k = e.getKey(), v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            if (v.equals("null") && (k.equals("insertion") || k.equals("firstName") || k.equals("lastName"))) v = "";
            if (k.equals("isVisible")) p.visible = v.equals("1") || v.equalsIgnoreCase("true");
            else if (k.equals("telnr")) p.profile.addProperty("mobilePhoneNumber", v);
            else if (k.equals("branch") && !data.has("branche")) p.profile.addProperty("branche", v);
            else if (k.equals("pictureSource") || (k.equals("picturesource") && !data.has("pictureSource")))
                p.profile.addProperty("pictureUrl", store(v));
            else if (PROFILE_KEYS.contains(k) && !k.equals("emailAddress")) p.profile.addProperty(k, v);
        }
        String first = p.profile.get("firstName").getAsString();
        if (p.profile.get("initials").getAsString().isEmpty() && !first.isEmpty())
            p.profile.addProperty("initials", first.substring(0, 1).toUpperCase() + ".");
    }

    private JsonObject personJson(Ticket t, Ticket viewer) {
        JsonObject o = t.person.profile.deepCopy();
        o.addProperty("ticketCode", t.code);
        o.addProperty("isPresent", t.present);
        o.addProperty("isFavourite", viewer != null && viewer.person.favourites.contains(t.code));
        return o;
    }

    private Message addMessage(String from, String to, String text, String datetime) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.datetime = datetime;
        messages.add(m);
        return m;
    }

    private JsonObject messageJson(Message m) {
        JsonObject sender = tickets.get(m.from).person.profile, o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("text", m.text);
        o.addProperty("datetime", m.datetime);
        o.addProperty("senderTicketCode", m.from);
        o.addProperty("senderEmailAddress", sender.get("emailAddress").getAsString());
        o.addProperty("senderFirstName", sender.get("firstName").getAsString());
        o.addProperty("senderLastName", sender.get("lastName").getAsString());
        o.addProperty("senderPictureUrl", sender.get("pictureUrl").getAsString());
        o.addProperty("readDatetime", m.readDatetime);
        return o;
    }

    private void addEntry(String event, String what, String fullName, String avatar, String mediaurl, String content, String timestamp) {
        Entry e = new Entry();
        e.event = event;
        e.what = what;
        e.fullName = fullName;
        e.avatar = avatar;
        e.mediaurl = mediaurl;
        e.content = content;
        e.timestamp = timestamp;
        timeline.add(e);
    }

    /** Timeline entries of the event newer than the given time ("" = all), newest first. */
    private List<Entry> entries(String event, String after) {
        List<Entry> list = new ArrayList<>();
        for (int i = timeline.size() - 1; i >= 0; i--) {
            Entry e = timeline.get(i);
            if (e.event.equals(event) && e.timestamp.compareTo(after) > 0) list.add(e);
        }
        Collections.sort(list, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return b.timestamp.compareTo(a.timestamp);
            }
        });
        return list;
    }

    private String eventOr(String event, Ticket t) {
        return events.containsKey(event) ? event : t.event;
    }

    /** Decodes a base64 image (whitespace allowed) and stores it; returns its URL. */
    private String store(String base64) {
        byte[] data = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        String name = "upload-" + nextFile++ + (data.length > 1 && data[0] == (byte) 0xFF ? ".jpg" : ".png");
        // Uploads live only in this map, so their URLs stop working once the process stops; names
        // count up from upload-1, and the extension is .jpg only when the first byte is 0xFF.
        uploads.put(name, data);
        return filesUrl + "/" + name;
    }

    private synchronized byte[] file(String name) {
        if (uploads.containsKey(name)) return uploads.get(name);
        if (!seedFiles.contains(name)) return null;
        // Seed images are not stored: each is drawn as a flat 160 by 120 PNG whose colour comes
        // from the file name's hash, with bit 0x40 set in every channel so no channel falls below
        // 0x40.
        int w = 160, h = 120, rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        return png(img);
    }

    private static byte[] barcode(String text, String size) {
        int height = size == null || size.isEmpty() ? 100 : Integer.parseInt(size);
        BitMatrix m;
        try {
            m = new Code128Writer().encode(text == null ? "" : text, BarcodeFormat.CODE_128, height * 3, height);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private JsonElement field(JsonObject ev, String key) {
        return ev.has(key) ? ev.get(key) : events.get(mainEventId).get(key);
    }

    private static String fullName(Person p) {
        JsonObject o = p.profile;
        String insertion = o.get("insertion").getAsString();
        return (o.get("firstName").getAsString() + " " + (insertion.isEmpty() ? "" : insertion + " ") + o.get("lastName").getAsString()).trim();
    }

    private static String pic(Person p) {
        return p.profile.get("pictureUrl").getAsString();
    }

    private static String param(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static JsonObject json(Map<String, String> q, String key) {
        return new JsonParser().parse(param(q, key)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String now() {
        return now("yyyy-MM-dd HH:mm:ss", null);
    }

    private static String now(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (zone != null) f.setTimeZone(zone);
        return f.format(new Date());
    }

    private static String niceTime(String timestamp) {
        try {
            long minutes = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp).getTime()) / 60000;
            if (minutes < 1) return "just now";
            if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
            if (minutes < 60 * 24) return minutes / 60 + (minutes < 120 ? " hour ago" : " hours ago");
            return minutes / (60 * 24) + (minutes < 2 * 60 * 24 ? " day ago" : " days ago");
        } catch (ParseException e) {
            return timestamp;
        }
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.add("error", JsonNull.INSTANCE);
        return o;
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    private static JsonObject result(Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add("result", ((JsonElement) value).deepCopy());
        else o.addProperty("result", (String) value);
        return o;
    }

    private JsonObject unknownEvent(Map<String, String> q) {
        return error("Unknown event: " + param(q, "eventcode"));
    }
}
