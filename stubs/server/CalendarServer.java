/*
 * Stand-in for the couple calendar's HTTP server, which can't be had: a small working replacement
 * written from the app's calls (Api, SharedPages, AlbumImages, UpdateDownloader, SyncReceiver).
 * It keeps everything in memory, on the JDK's HTTP server with org.json. Holidays come from
 * holidays.tsv and the address search from addresses.tsv beside this file.
 * Start: java server.CalendarServer [port]  (see the README; stubs/start runs it with the app).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarServer {
    /** The folder of the data files; the stub is started from the project's root. */
    static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/server"));
    static final String[] EVENT_FIELDS = {"title", "event_type", "start_date", "end_date", "start_time",
            "end_time", "note", "color", "location", "is_date", "date_plan"};

    final HttpServer http;
    final Map<Integer, JSONObject> events = new LinkedHashMap<>(), places = new LinkedHashMap<>(),
            notes = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
    final Map<Integer, byte[]> photoBytes = new HashMap<>();
    final List<JSONObject> changes = new ArrayList<>();
    JSONArray people = new JSONArray();
    JSONArray layout = null;
    int nextId = 1;
    /** The rows of holidays.tsv and addresses.tsv, read once at the start. */
    final List<String[]> holidayRows = rows("holidays.tsv", 2), addressRows = rows("addresses.tsv", 3);

    static class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    public CalendarServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    static List<String[]> rows(String file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length == columns) rows.add(cols);
        }
        return rows;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        CalendarServer server = new CalendarServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("calendar stub server on http://127.0.0.1:" + server.port());
    }

    void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Object result;
            synchronized (this) { result = route(x, body); }
            if (result instanceof byte[]) send(x, 200, (byte[]) result, x.getResponseHeaders().getFirst("Content-Type"));
            else send(x, 200, result.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Failure f) {
            error(x, f.status, f.getMessage());
        } catch (Exception e) {
            error(x, 400, "잘못된 요청: " + e.getMessage());
        }
    }

    static void error(HttpExchange x, int status, String message) throws IOException {
        send(x, status, ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    static void send(HttpExchange x, int status, byte[] data, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }

    Object route(HttpExchange x, byte[] raw) throws Exception {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String[] p = path.substring(1).split("/");
        String text = new String(raw, StandardCharsets.UTF_8);
        String actor = x.getRequestHeaders().getFirst("X-Calendar-Device");
        switch (method + " " + (p.length > 1 ? p[1] : p[0])) {
            case "GET events": return eventsBetween(q.get("start"), q.get("end"));
            case "POST events":
                if (p.length == 2) return saveEvent(null, new JSONObject(text), actor);
                if (p.length == 3 && p[2].equals("reorder")) return reorder(new JSONObject(text));
                if (p.length == 4 && p[3].equals("update")) return saveEvent(id(p[2]), new JSONObject(text), actor);
                break;
            case "DELETE events": return deleteEvent(id(p[2]), actor);
            case "GET event-changes": return changesAfter(Long.parseLong(q.getOrDefault("after", "-1")));
            case "GET holidays": return holidays(q.get("start"), q.get("end"));
            case "GET couple-profile": return people;
            case "POST couple-profile":
                people = need(new JSONObject(text).optJSONArray("people"), "people");
                return people;
            case "GET profile-layout": return new JSONObject().put("layout", layout == null ? JSONObject.NULL : layout);
            case "POST profile-layout":
                layout = need(new JSONObject(text).optJSONArray("layout"), "layout");
                return new JSONObject().put("layout", layout);
            case "GET travel-places": return placesTagged(q.get("tag"));
            case "POST travel-places": return savePlace(new JSONObject(text));
            case "DELETE travel-places": return removed(places, id(p[2]), "장소");
            case "GET address-search": return addressSearch(q.getOrDefault("q", ""));
            case "GET notes": return sorted(notes.values(), "updated_at", true);
            case "POST notes": return saveNote(null, new JSONObject(text));
            case "PUT notes": return saveNote(id(p[2]), new JSONObject(text));
            case "DELETE notes": return deleteNote(id(p[2]), Integer.parseInt(q.getOrDefault("revision", "-1")));
            case "GET album":
                if (p.length == 3) return sorted(photos.values(), "photo_date", true);
                if (p.length == 5 && p[4].equals("image")) return image(x, id(p[3]), q.get("size"));
                break;
            case "POST album": return upload(x, raw);
            case "DELETE album":
                photoBytes.remove(id(p[3]));
                return removed(photos, id(p[3]), "사진");
            case "GET app-update.json": return appUpdate(x);
            case "GET download": return apk(x);
            default:
        }
        throw new Failure(404, "없는 주소: " + method + " " + path);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static int id(String value) throws Exception {
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { throw new Failure(400, "잘못된 번호: " + value); }
    }

    static JSONArray need(JSONArray value, String name) throws Exception {
        if (value == null) throw new Failure(400, name + " 목록이 없습니다");
        return value;
    }

    static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    static JSONArray sorted(Iterable<JSONObject> rows, String key, boolean newestFirst) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : rows) list.add(row);
        list.sort((a, b) -> {
            int c = a.optString(key).compareTo(b.optString(key));
            if (c == 0) c = Integer.compare(a.optInt("id"), b.optInt("id"));
            return newestFirst ? -c : c;
        });
        return new JSONArray(list);
    }

    JSONObject removed(Map<Integer, JSONObject> rows, int id, String what) throws Exception {
        if (rows.remove(id) == null) throw new Failure(404, what + "을(를) 찾을 수 없습니다");
        return new JSONObject().put("ok", true);
    }

    // Events and their change feed.

    JSONArray eventsBetween(String start, String end) throws Exception {
        if (start == null || end == null) throw new Failure(400, "start와 end가 필요합니다");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : events.values())
            if (e.optString("start_date").compareTo(end) <= 0 && e.optString("end_date").compareTo(start) >= 0) list.add(e);
        list.sort((a, b) -> {
            int c = a.optString("start_date").compareTo(b.optString("start_date"));
            if (c == 0) c = Integer.compare(a.optInt("sort_order"), b.optInt("sort_order"));
            return c == 0 ? Integer.compare(a.optInt("id"), b.optInt("id")) : c;
        });
        return new JSONArray(list);
    }

    JSONObject saveEvent(Integer id, JSONObject body, String actor) throws Exception {
        JSONObject event;
        if (id == null) {
            event = new JSONObject().put("id", nextId++);
            int order = 0;
            for (JSONObject e : events.values())
                if (e.optString("start_date").equals(body.optString("start_date"))) order = Math.max(order, e.optInt("sort_order") + 1);
            event.put("sort_order", order);
        } else {
            event = events.get(id);
            if (event == null) throw new Failure(404, "일정을 찾을 수 없습니다");
        }
        for (String key : EVENT_FIELDS) if (body.has(key)) event.put(key, body.get(key));
        if ("other".equals(event.optString("event_type")) && event.optString("title").trim().isEmpty()) throw new Failure(400, "제목을 입력해 주세요");
        if (event.optString("start_date").isEmpty()) throw new Failure(400, "시작 날짜가 필요합니다");
        if (event.optString("end_date").compareTo(event.optString("start_date")) < 0) event.put("end_date", event.optString("start_date"));
        events.put(event.getInt("id"), event);
        change(actor, id == null ? "added" : "changed", event);
        return event;
    }

    JSONObject deleteEvent(int id, String actor) throws Exception {
        JSONObject event = events.remove(id);
        if (event == null) throw new Failure(404, "일정을 찾을 수 없습니다");
        change(actor, "deleted", event);
        return new JSONObject().put("ok", true);
    }

    JSONObject reorder(JSONObject body) throws Exception {
        JSONArray ids = need(body.optJSONArray("ids"), "ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject event = events.get(ids.optInt(i));
            if (event != null) event.put("sort_order", i);
        }
        return new JSONObject().put("ok", true);
    }

    void change(String actor, String action, JSONObject event) throws Exception {
        changes.add(new JSONObject().put("id", changes.size() + 1).put("actor", actor == null ? "" : actor)
                .put("action", action).put("event", new JSONObject(event.toString())));
    }

    JSONObject changesAfter(long after) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : changes) if (c.optLong("id") > after) list.put(c);
        return new JSONObject().put("latest_id", changes.size()).put("changes", list);
    }

    JSONArray holidays(String start, String end) throws Exception {
        if (start == null || end == null) throw new Failure(400, "start와 end가 필요합니다");
        JSONArray rows = new JSONArray();
        for (String[] cols : holidayRows)
            if (cols[0].compareTo(start) >= 0 && cols[0].compareTo(end) <= 0)
                rows.put(new JSONObject().put("date", cols[0]).put("name", cols[1]));
        return rows;
    }

    // Travel places.

    JSONArray placesTagged(String tag) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject place : places.values())
            if (tag == null || tag.equals(place.optString("tag"))) rows.put(place);
        return rows;
    }

    JSONObject savePlace(JSONObject body) throws Exception {
        if (body.optString("name").trim().isEmpty()) throw new Failure(400, "장소 이름이 필요합니다");
        JSONObject place = new JSONObject().put("id", nextId++).put("created_at", now());
        for (String key : new String[]{"name", "region", "tag", "address", "memo"}) place.put(key, body.optString(key));
        places.put(place.getInt("id"), place);
        return place;
    }

    JSONArray addressSearch(String text) throws Exception {
        String needle = text.trim().toLowerCase();
        JSONArray rows = new JSONArray();
        if (needle.isEmpty()) return rows;
        for (String[] cols : addressRows)
            if ((cols[0] + " " + cols[1]).toLowerCase().contains(needle))
                rows.put(new JSONObject().put("name", cols[0]).put("address", cols[1]).put("region", cols[2]));
        return rows;
    }

    // Notes, with a revision that each save must name.

    JSONObject saveNote(Integer id, JSONObject body) throws Exception {
        JSONObject note;
        if (id == null) {
            note = new JSONObject().put("id", nextId++).put("revision", 0);
        } else {
            note = notes.get(id);
            if (note == null) throw new Failure(404, "메모를 찾을 수 없습니다");
            if (body.optInt("revision", -1) != note.optInt("revision"))
                throw new Failure(409, "다른 기기에서 먼저 수정된 메모입니다. 새로 불러온 뒤 다시 저장해 주세요");
        }
        note.put("title", body.optString("title")).put("body", body.optString("body"))
                .put("revision", note.optInt("revision") + 1).put("updated_at", now());
        notes.put(note.getInt("id"), note);
        return note;
    }

    JSONObject deleteNote(int id, int revision) throws Exception {
        JSONObject note = notes.get(id);
        if (note == null) throw new Failure(404, "메모를 찾을 수 없습니다");
        if (revision != note.optInt("revision"))
            throw new Failure(409, "다른 기기에서 먼저 수정된 메모입니다. 새로 불러온 뒤 다시 삭제해 주세요");
        return removed(notes, id, "메모");
    }

    // The album: multipart uploads, repeats flagged by their bytes, images served scaled.

    JSONObject upload(HttpExchange x, byte[] raw) throws Exception {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new Failure(400, "multipart 요청이 아닙니다");
        Map<String, byte[]> parts = multipart(raw, ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) throw new Failure(400, "사진 파일이 없습니다");
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(image));
        for (JSONObject photo : photos.values())
            if (photo.optString("sha256").equals(hash)) return new JSONObject().put("duplicate", true).put("id", photo.getInt("id"));
        String date = parts.containsKey("photo_date") ? new String(parts.get("photo_date"), StandardCharsets.UTF_8) : "";
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Failure(400, "사진 날짜가 올바르지 않습니다");
        int id = nextId++;
        JSONObject photo = new JSONObject().put("id", id).put("photo_date", date)
                .put("caption", parts.containsKey("caption") ? new String(parts.get("caption"), StandardCharsets.UTF_8) : "")
                .put("url", "/api/album/photos/" + id + "/image").put("sha256", hash).put("created_at", now());
        photos.put(id, photo);
        photoBytes.put(id, image);
        return new JSONObject(photo.toString()).put("duplicate", false);
    }

    static Map<String, byte[]> multipart(byte[] raw, byte[] boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(raw, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(raw, boundary, start);
            if (next < 0 || start > raw.length) break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(raw, start, headersEnd - start, StandardCharsets.UTF_8);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    int end = Math.max(headersEnd + 4, next - 2);
                    parts.put(name, java.util.Arrays.copyOfRange(raw, headersEnd + 4, end));
                }
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String hex(byte[] digest) {
        StringBuilder b = new StringBuilder();
        for (byte d : digest) b.append(String.format("%02x", d));
        return b.toString();
    }

    byte[] image(HttpExchange x, int id, String size) throws Exception {
        byte[] data = photoBytes.get(id);
        if (data == null) throw new Failure(404, "사진을 찾을 수 없습니다");
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
        int limit = size == null ? 0 : Integer.parseInt(size);
        if (source == null || limit <= 0 || Math.max(source.getWidth(), source.getHeight()) <= limit) {
            x.getResponseHeaders().set("Content-Type", source == null ? "application/octet-stream" : "image/jpeg");
            return data;
        }
        double scale = (double) limit / Math.max(source.getWidth(), source.getHeight());
        BufferedImage scaled = new BufferedImage(Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        x.getResponseHeaders().set("Content-Type", "image/jpeg");
        return out.toByteArray();
    }

    // App update: the version above the app's, downloadable from this server.

    static final int UPDATE_CODE = Integer.getInteger("stub.update.code", 2);
    static final String UPDATE_NAME = System.getProperty("stub.update.name", "1.1");

    JSONObject appUpdate(HttpExchange x) throws Exception {
        String host = x.getRequestHeaders().getFirst("Host");
        return new JSONObject().put("version_code", UPDATE_CODE).put("version_name", UPDATE_NAME)
                .put("message", "일정 알림과 앨범이 더 안정적으로 바뀌었어요.")
                .put("download_url", "http://" + host + "/static/download/CoupleCalendar-v" + UPDATE_NAME + ".apk");
    }

    /** The package the build made (resources and manifest) stands in for the downloadable app. */
    byte[] apk(HttpExchange x) throws Exception {
        Path file = Paths.get(System.getProperty("stub.apk", "target/android/resources.ap_"));
        if (!Files.exists(file)) throw new Failure(404, "앱 파일이 없습니다");
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        return Files.readAllBytes(file);
    }
}
