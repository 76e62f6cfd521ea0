// Stand-in for the app's backend server: a local HTTP server answering from the sample cities in stubs/cities.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Listens on localhost (port 8787, the one of R.string.api_base_url, unless -Dstub.server.port or
 * the constructor says otherwise) and answers each path with its handler. Every request it
 * receives is kept in {@link #requests}, oldest first.
 *
 * Paths: POST restsvcs/metrolist, POST restsvcs/metrolist/timestamp/{ts} (the older list), GET restsvcs/metrozip/{name}?offset=N,
 * GET businesssvcs/localHeadLineList/cityId/{id}/modified/{m}, GET static/uploads/metro/versions,
 * POST restsvcs/advice, POST restsvcs/advice/{key}/image and POST restsvcs/issue; the transit
 * search site of city 27's routes, GET transit/search/result (see {@link TransitSite}); for the
 * older screens GET restsvcs/infobox, GET businesssvcs/(adSlide|promotion)/id/{id}, POST
 * apis/duoqu/v2/getverifycode and POST duoqu/kouhongkong/uploadimage; any other path: 404.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8787;

    /** A request as received: path decoded, query raw, body as sent (of type contentType). */
    public static class Request {
        public final String method, path, query, contentType;
        public final byte[] body;
        /** The request's headers (names in any case). */
        public final Headers headers;

        Request(String method, String path, String query, String contentType, byte[] body, Headers headers) {
            this.headers = headers;
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        /** A parameter of the query or of a form body, decoded; null when absent. */
        public String param(String name) {
            String form = query == null ? "" : query;
            form += "&" + new String(body, StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    try {
                        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        }

        /** Method, path and query decoded; then a form body decoded, or the size of any other body. */
        @Override
        public String toString() {
            String sent = "";
            if (String.valueOf(contentType).startsWith("application/x-www-form-urlencoded")) {
                try {
                    sent = " " + URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            } else if (body.length > 0) {
                sent = " (" + body.length + " bytes)";
            }
            return method + " " + path + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)) + sent.replace("\n", "\\n");
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Speed of the replies (-Dstub.server.rate, default 64 KiB/s; 0 = no limit): a link slow enough
     * for the app's download progress (reported at most every 160 ms) to show.
     */
    public volatile int bytesPerSecond = Integer.getInteger("stub.server.rate", 64 * 1024);
    public final SampleCities cities;
    /** Headlines per city id, from the city's headlines.json: {modified, content:[{title,category,rollingIndex}]}. */
    public final Map<Integer, JsonObject> headlines = new ConcurrentHashMap<>();
    /** The versions XML it serves: -Dstub.versions, default stubs/server/versions.xml. */
    public volatile String versions;
    /** Operations notices per city id, from the city's notices.json: {modified, messages:[{id, cityId, title, ...}]}. */
    public final Map<Integer, JsonObject> notices = new ConcurrentHashMap<>();
    /** Notices in a page of restsvcs/infobox. */
    public static final int NOTICE_PAGE = 5;
    /** The actions of the main page's slides and promotions by id: -Dstub.business, default stubs/server/business.json. */
    public final JsonObject business;
    /** The verify code the server made for each phone number (getverifycode). */
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    /** Pictures uploaded to duoqu/kouhongkong/uploadimage, by the path the server answered. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final HttpServer http;

    /** On -Dstub.server.port (default 8787) with the cities of -Dstub.cities (default stubs/cities). */
    public StubServer() throws IOException {
        this(Integer.getInteger("stub.server.port", DEFAULT_PORT),
                new SampleCities(new File(System.getProperty("stub.cities", "stubs/cities"))));
    }

    public StubServer(int port, SampleCities cities) throws IOException {
        this.cities = cities;
        for (SampleCities.City city : cities.cities) {
            File file = new File(city.dir, "headlines.json");
            if (file.isFile()) headlines.put(city.id(), JsonParser.parseString(read(file)).getAsJsonObject());
            file = new File(city.dir, "notices.json");
            if (file.isFile()) notices.put(city.id(), JsonParser.parseString(read(file)).getAsJsonObject());
        }
        business = JsonParser.parseString(read(new File(System.getProperty("stub.business", "stubs/server/business.json")))).getAsJsonObject();
        versions = read(new File(System.getProperty("stub.versions", "stubs/server/versions.xml")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true); // a slow zip does not hold up other requests, nor the JVM's exit
            return thread;
        }));
        handle("/restsvcs/metrolist", this::metroList);
        handle("/restsvcs/metrolist/timestamp/", this::olderMetroList);
        handle("/restsvcs/metrozip/", this::metroZip);
        handle("/businesssvcs/localHeadLineList/cityId/", this::headlines);
        handle("/static/uploads/metro/versions", request -> Reply.text(200, "text/xml", versions));
        handle("/restsvcs/advice", this::advice);
        handle("/restsvcs/advice/", this::adviceImage);
        handle("/restsvcs/issue", this::issue);
        for (SampleCities.City city : cities.cities) {
            if (city.id() == 27) handle("/transit/search/result", new TransitSite(city)::search); // the Tokyo routes' site
        }
        handle("/restsvcs/infobox", this::infobox);
        handle("/businesssvcs/adSlide/id/", this::businessAction);
        handle("/businesssvcs/promotion/id/", this::businessAction);
        handle("/apis/duoqu/v2/getverifycode", this::verifyCode);
        handle("/duoqu/kouhongkong/uploadimage", this::uploadImage);
        handle("/", this::notFound);
    }

    /** Answers requests whose path starts with the given one (the longest such path wins). */
    public void handle(String path, Handler handler) {
        http.createContext(path, exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders());
            requests.add(request);
            Reply reply;
            try {
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = Reply.text(500, "text/plain", String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            // Sent at bytesPerSecond, a tenth of a second's worth at a time.
            int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : Math.max(1, reply.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                for (int off = 0; off < reply.body.length; off += chunk) {
                    if (off > 0) pause(100);
                    os.write(reply.body, off, Math.min(chunk, reply.body.length - off));
                    os.flush();
                }
            }
        });
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * POST restsvcs/metrolist (form: key, metros={"id":"timestamp",...}): every city as a JSON
     * MetroInfo; startTime is the size of its zip in bytes, type its id.
     */
    Reply metroList(Request request) throws IOException {
        JsonArray list = new JsonArray();
        for (SampleCities.City city : cities.cities) {
            JsonObject metro = new JsonObject();
            metro.addProperty("type", city.id());
            metro.addProperty("code", city.get("code"));
            metro.addProperty("name", city.get("name"));
            metro.addProperty("englishName", city.get("englishName"));
            metro.addProperty("shortName", city.get("shortName"));
            metro.addProperty("timestamp", Long.parseLong(city.get("timestamp")));
            metro.addProperty("startTime", cities.zip(city).length);
            metro.addProperty("enabled", Boolean.parseBoolean(city.get("enabled")));
            metro.addProperty("order", Integer.parseInt(city.get("order")));
            metro.addProperty("description", city.get("description"));
            list.add(metro);
        }
        return Reply.text(200, "application/json", list.toString());
    }

    /** The older metro list's timestamp: the list is made when the server starts. */
    public volatile long olderListTimestamp = System.currentTimeMillis() / 1000;

    /**
     * POST restsvcs/metrolist/timestamp/{ts} (form: metros={"id":timestamp,...}), the older app's
     * list: XML with status, timestamp and an item per city (id, name, lastupdate, publishNote,
     * mainPage, businessEntrance, areaCode, filesize, incrementalFilesize, orderIndex, fullDownload,
     * incrementalDownload (the same zip, by shortName), inMainLand (city.properties, default 1)).
     */
    Reply olderMetroList(Request request) {
        String base = "http://localhost:" + port() + "/restsvcs/metrozip/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metrolist>\n<status>OK</status>\n<timestamp>")
                .append(olderListTimestamp).append("</timestamp>\n");
        for (SampleCities.City city : cities.cities) {
            int size = cities.zip(city).length;
            xml.append("<item><id>").append(city.id()).append("</id><name>").append(city.get("code"))
                    .append("</name><lastupdate>").append(city.get("timestamp")).append("</lastupdate><publishNote>")
                    .append(city.get("description")).append("</publishNote><mainPage>1</mainPage><businessEntrance>2</businessEntrance>")
                    .append("<areaCode></areaCode><filesize>").append(size).append("</filesize><incrementalFilesize>").append(size)
                    .append("</incrementalFilesize><orderIndex>").append(city.get("order")).append("</orderIndex><fullDownload>")
                    .append(base).append(city.get("englishName")).append("</fullDownload><incrementalDownload>").append(base)
                    .append(city.get("shortName")).append("</incrementalDownload><inMainLand>")
                    .append(city.props.getProperty("inMainLand", "1")).append("</inMainLand></item>\n");
        }
        return Reply.text(200, "text/xml", xml.append("</metrolist>\n").toString());
    }

    /**
     * GET restsvcs/metrozip/{englishName|shortName}?offset=N: the city's zip from byte N on; with a
     * Range header "bytes=N-" instead (the older app), the same as 206 Partial Content.
     */
    Reply metroZip(Request request) throws IOException {
        String name = request.path.substring("/restsvcs/metrozip/".length());
        SampleCities.City city = cities.byName(name);
        if (city == null) return Reply.text(404, "text/plain", "no city " + name);
        byte[] zip = cities.zip(city);
        String offset = request.param("offset");
        String range = request.headers.getFirst("Range"); // the older app: "bytes=N-", answered with 206
        if (range != null) offset = range.replaceAll("bytes=(\\d+)-.*", "$1");
        int from = (int) Math.min(zip.length, offset == null ? 0 : Long.parseLong(offset));
        return new Reply(range == null ? 200 : 206, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
    }

    /**
     * GET businesssvcs/localHeadLineList/cityId/{id}/modified/{m}: status "OK" with the city's
     * headlines and their modified when they are newer than m; "NotModified" when they are not (the
     * app keeps what it cached); "None" when the city has no headlines (the app drops its cache).
     */
    Reply headlines(Request request) {
        String[] parts = request.path.split("/"); // "", businesssvcs, localHeadLineList, cityId, {id}, modified, {m}
        JsonObject held = headlines.get(Integer.parseInt(parts[4]));
        JsonObject reply = new JsonObject();
        if (held == null) {
            reply.addProperty("status", "None");
        } else if (held.get("modified").getAsInt() > Integer.parseInt(parts[6])) {
            reply = held.deepCopy();
            reply.addProperty("status", "OK");
        } else {
            reply.addProperty("status", "NotModified");
        }
        return Reply.text(200, "application/json", reply.toString());
    }

    /**
     * POST restsvcs/advice (form): feedback (advice, proposal, contact, withImage, requestKey when an
     * image follows) and station reports (description, type 2000). Needs cityId, packageVersion and
     * a text.
     */
    Reply advice(Request request) {
        return issues(request, "cityId", "packageVersion", "advice|proposal|description");
    }

    /** POST restsvcs/issue (form): route reports (type, description, email). */
    Reply issue(Request request) {
        return issues(request, "description", "type", "cityId", "packageVersion");
    }

    /**
     * The reply of the report endpoints: {"issues":{"status":"OK"}} when the form has each field
     * named ("a|b": one of them, not empty), else {"issues":{"status":"ERROR","message":"missing a"}}.
     */
    private static Reply issues(Request request, String... required) {
        for (String field : required) {
            if (Arrays.stream(field.split("\\|")).allMatch(name -> request.param(name) == null || request.param(name).isEmpty())) {
                return issuesStatus("ERROR", "missing " + field);
            }
        }
        return issuesStatus("OK", null);
    }

    /** POST restsvcs/advice/{requestKey}/image (body: the picture of that feedback): needs a picture. */
    Reply adviceImage(Request request) {
        return request.body.length == 0 ? issuesStatus("ERROR", "missing image") : issuesStatus("OK", null);
    }

    /** Any other path: 404 (kept in requests like the rest, so the record shows every request). */
    Reply notFound(Request request) {
        return Reply.text(404, "text/plain", "no such path " + request.path);
    }

    /**
     * GET restsvcs/infobox?action=1&cityId&modified: the city's newest notices (a page, newest
     * first) with their modified when they are newer than modified, else none;
     * action=2&cityId&currentMessageId: the page of notices older than that one. Always
     * {modified, messages:[...]}; a city without notices has modified 0 and none.
     */
    Reply infobox(Request request) {
        JsonObject held = notices.get(Integer.parseInt(request.param("cityId")));
        int modified = held == null ? 0 : held.get("modified").getAsInt();
        List<JsonObject> all = new ArrayList<>();
        if (held != null) held.getAsJsonArray("messages").forEach(m -> all.add(m.getAsJsonObject()));
        all.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
        if ("2".equals(request.param("action"))) {
            int before = Integer.parseInt(request.param("currentMessageId"));
            all.removeIf(m -> m.get("id").getAsInt() >= before);
        } else if (modified <= Integer.parseInt(request.param("modified"))) {
            all.clear();
        }
        JsonArray page = new JsonArray();
        all.stream().limit(NOTICE_PAGE).forEach(page::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("modified", modified);
        reply.add("messages", page);
        return Reply.text(200, "application/json", reply.toString());
    }

    /**
     * GET businesssvcs/(adSlide|promotion)/id/{id}: {"status":"OK", action} with the action
     * business.json holds for that slide or promotion, {"status":"None"} for an unknown id.
     */
    Reply businessAction(Request request) {
        String[] parts = request.path.split("/"); // "", businesssvcs, adSlide|promotion, id, {id}
        JsonObject actions = business.getAsJsonObject(parts[2]);
        JsonObject reply = new JsonObject();
        if (actions.has(parts[4])) {
            reply.addProperty("status", "OK");
            reply.addProperty("action", actions.get(parts[4]).getAsString());
        } else {
            reply.addProperty("status", "None");
        }
        return Reply.text(200, "application/json", reply.toString());
    }

    /**
     * POST apis/duoqu/v2/getverifycode (form appid, noncestr, phone, sign): {vcode}, the six-digit
     * code made for that phone (the same each time: seeded by the number), kept in verifyCodes;
     * {"errcode":1,"errmsg":"missing phone"} without a phone.
     */
    Reply verifyCode(Request request) {
        String phone = request.param("phone");
        JsonObject reply = new JsonObject();
        if (phone == null || phone.isEmpty()) {
            reply.addProperty("errcode", 1);
            reply.addProperty("errmsg", "missing phone");
        } else {
            reply.addProperty("vcode", verifyCodes.computeIfAbsent(phone,
                    p -> String.valueOf(100000 + new java.util.Random(p.hashCode()).nextInt(900000))));
        }
        return Reply.text(200, "application/json", reply.toString());
    }

    /**
     * POST duoqu/kouhongkong/uploadimage (multipart, the picture in part "pic"): {path} of the kept
     * picture (in uploads); {"error":"missing pic"} when the part is absent or empty.
     */
    Reply uploadImage(Request request) {
        byte[] pic = multipartPart(request, "pic");
        JsonObject reply = new JsonObject();
        if (pic == null || pic.length == 0) {
            reply.addProperty("error", "missing pic");
        } else {
            String path = "http://localhost:" + port() + "/duoqu/kouhongkong/images/" + (uploads.size() + 1) + ".jpg";
            uploads.put(path, pic);
            reply.addProperty("path", path);
        }
        return Reply.text(200, "application/json", reply.toString());
    }

    /** The content of the part of a multipart/form-data body with that name, or null. */
    private static byte[] multipartPart(Request request, String name) {
        String type = String.valueOf(request.contentType);
        if (!type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String body = new String(request.body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static Reply issuesStatus(String status, String message) {
        JsonObject issues = new JsonObject();
        issues.addProperty("status", status);
        if (message != null) issues.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("issues", issues);
        return Reply.text(200, "application/json", reply.toString());
    }
}
