/*
 * Runs a JDK HttpServer on a loopback port and keeps all state in memory; each handler call takes
 * the server's own lock. The Instagram part asks for no username, password or consent before it
 * issues tokens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (under url() + "api/") and for the parts of Instagram the app uses
 * (the sign-in page and the recent media of a user, under url() + "instagram/"). It is written from the
 * app's callers: the paths, parameters and JSON keys are those the app sends and parses. The state lives
 * in memory and is seeded from a JSON data file (see seed.json beside this class).
 */
public final class StandInServer {

    private static final String[] PHOTO_KEYS = {"photo_id", "user_id", "media_id", "media_url", "thumbnail",
            "low_resolution", "standard_resolution", "category_id", "category_name"};
    private static final String[] BADGE_KEYS = {"achieve_id", "name", "message", "description", "img_small",
            "img_standard", "img_big", "type", "sharing_text"};
    private static final String[] LOOKING_FOR = {"nobody", "men", "women", "men and women"};

    /** Every request as "METHOD path?query", in the order they arrived. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final byte[] png;

    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<Long, JSONObject> photos = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> likes = new HashMap<>();        // photo id -> users who liked it
    private final Map<Long, Set<Long>> skips = new HashMap<>();        // photo id -> users who skipped it
    private final Map<String, JSONObject> votes = new HashMap<>();     // "voter:target" -> {hot, rev}
    private final Set<String> blocks = new HashSet<>();                // "blocker:blocked"
    private final Set<String> invites = new HashSet<>();               // "inviter:invitee"
    private final List<JSONObject> messages = new ArrayList<>();       // {message_id, from, to, message, created, status}
    private final Map<String, JSONObject> dialogs = new HashMap<>();   // "owner:companion" -> {rev, deleted, cleared, created}
    private final List<JSONObject> sentWishes = new ArrayList<>();     // {answer_id, wish_id, from, to, answer_type, answer_text, read, created}
    private final List<JSONObject> feed = new ArrayList<>();           // {owner, rev, item}
    private final Map<String, Boolean> awarded = new HashMap<>();      // "user:achieve_id" -> read
    private final Map<String, JSONObject> devices = new HashMap<>();   // registration id -> {user_id, imei}
    private final List<JSONObject> records = new ArrayList<>();        // comments, reports, corrupted images, events
    private final List<String> cities = new ArrayList<>();
    private JSONArray categories;
    private JSONArray wishes;
    private JSONArray badges;
    private int rev;
    private long lastId = 100;

    private StandInServer(String dataFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        png = blankPng();
        seed(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Binds 127.0.0.1 on a free port and seeds the state from the data file. */
    public static StandInServer start(String dataFile) {
        try {
            return new StandInServer(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad data file " + dataFile, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String line = method + " " + exchange.getRequestURI();
        requests.add(line);
        System.out.println(line);
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/api/")) {
                JSONObject answer;
                synchronized (this) {
                    answer = api(method, path.substring("/api/".length()), params);
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/instagram/v1/users/")) {
                JSONObject answer;
                synchronized (this) {
                    answer = recentMedia(Long.parseLong(path.split("/")[4]), params);
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/instagram/oauth/authorize/")) {
                List<String> cookies = new ArrayList<>();
                String error;
                synchronized (this) {
                    error = login(params, cookies);
                }
                for (String cookie : cookies) {
                    exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
                }
                // The browser is sent to this server's own success or error page, and the
                // redirect_uri host is ignored. Instagram's OAuth authorize step instead redirects
                // to the redirect_uri that the client registered.
                exchange.getResponseHeaders().set("Location", error == null ? url() + "auth/success/"
                        : url() + "auth/error/?error=" + URLEncoder.encode(error, "UTF-8"));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/auth/success/")) {
                sendHtml(exchange, "Signed in");
            } else if (path.equals("/auth/error/")) {
                sendHtml(exchange, "Sign-in failed: " + params.get("error"));
            } else if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", png);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendHtml(HttpExchange exchange, String text) throws IOException {
        String html = "<html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private JSONObject api(String method, String path, Map<String, String> params) throws JSONException {
        List<Long> ids = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.matches("\\d+")) {
                ids.add(Long.parseLong(segment));
            }
        }
        String route = method + " " + path.replaceAll("/\\d+(?=/)", "/#");
        switch (route) {
            case "POST v4/demo_user/":
                return demoUser(params);
            case "POST v4/event/install/":
            case "POST v4/event/join_us/":
            case "POST v4/event/purchase/":
            case "POST v3/avatar/corrupted/#/#/":
            case "POST v3/photos/corrupted/#/#/":
                record(route, userBySession(params), params);
                return ok();
            case "GET v3/cities/":
                return cities(params.get("query"));
            default:
                break;
        }
        JSONObject me = userBySession(params);
        if (me == null) {
            return error(401);
        }
        me.put("last_seen", System.currentTimeMillis());
        long my = uid(me);
        switch (route) {
            case "GET v3/users/#/":
                return users.containsKey(ids.get(0)) ? profile(users.get(ids.get(0)), my) : error(404);
            case "DELETE v3/users/#/":
                return block(me, ids.get(0), params);
            case "POST v3/users/":
                return changedUsers(my, new JSONObject(params.get("users")));
            case "GET v3/horn/":
                return horn(me, "1".equals(params.get("fans")));
            case "POST v3/horn/#/hot/":
                return vote(me, ids.get(0), true, "1".equals(params.get("horn")));
            case "POST v3/horn/#/not/":
                return vote(me, ids.get(0), false, "1".equals(params.get("horn")));
            case "GET v3/fans/":
                return relations(my, true, (int) number(params.get("updated")));
            case "GET v3/favorites/":
                return relations(my, false, (int) number(params.get("updated")));
            case "GET v3/feed/":
                return feed(my, (int) number(params.get("updated")));
            case "GET v3/pm/":
                return dialogList(my, (int) number(params.get("updated")));
            case "GET v3/pm/#/":
                return chat(my, ids.get(0), number(params.get("last_id")));
            case "POST v3/pm/#/":
                return sendMessage(my, ids.get(0), params.get("message"));
            case "DELETE v3/pm/#/":
                deleteDialog(my, ids.get(0));
                return ok();
            case "GET v3/badges/":
                return badgeList(my);
            case "GET v3/following/":
                return following(me);
            case "GET v3/wishes/":
                return wishList();
            case "POST v3/wish/":
                return sendWish(me, params);
            case "GET v3/answers/":
                return answers(my);
            case "POST v3/answer/":
                return answer(me, number(params.get("answer_id")), number(params.get("answer_type")));
            case "GET v3/top100/":
                return top100(my, 0);
            case "GET v3/top100user/#/":
                return top100(my, ids.get(0));
            case "POST v3/user/#/photos/#/like/":
                return like(my, ids.get(0), ids.get(1));
            case "POST v3/user/#/photos/#/skip/":
                return skip(my, ids.get(0), ids.get(1));
            case "POST v3/user/#/invite/":
                if (!users.containsKey(ids.get(0))) {
                    return error(404);
                }
                invites.add(my + ":" + ids.get(0));
                return ok();
            case "POST v3/comments/":
                record(route, me, params);
                return ok();
            case "POST v3/profile/":
                return editProfile(me, params);
            case "POST v3/photoprofile/":
                return editPhotoprofile(me, new JSONArray(params.get("photos")));
            case "POST v3/user/devices/android/":
                JSONObject device = new JSONObject();
                device.put("user_id", my);
                device.put("imei", params.get("imei"));
                devices.put(params.get("id"), device);
                return ok();
            case "POST v3/user/devices/android/del/":
                JSONObject known = devices.get(params.get("id"));
                if (known == null || known.getLong("user_id") != my) {
                    return error(404);
                }
                devices.remove(params.get("id"));
                return ok();
            default:
                return error(404);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("result", "error").put("code", code);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String img(String name) {
        return url() + "img/" + name + ".png";
    }

    private String secret() {
        return new BigInteger(128, random).toString(16);
    }

    private void record(String what, JSONObject user, Map<String, String> params) throws JSONException {
        JSONObject record = new JSONObject(params);
        record.put("what", what);
        if (user != null) {
            record.put("by", uid(user));
        }
        records.add(record);
    }

    // ---------------------------------------------------------------- users and relations

    private static long uid(JSONObject user) {
        return user.optLong("user_id");
    }

    private static String displayName(JSONObject user) {
        return user.optString("full_name").isEmpty() ? user.optString("name") : user.optString("full_name");
    }

    private JSONObject userBySession(Map<String, String> params) {
        String token = params.get("token");
        for (JSONObject u : users.values()) {
            if (token != null && token.equals(u.optString("token", null))
                    && u.optString("session_id").equals(params.get("session_id"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject byInstagramId(long instagramId) {
        for (JSONObject u : users.values()) {
            if (instagramId != 0 && u.optLong("instagram_id") == instagramId) {
                return u;
            }
        }
        return null;
    }

    private boolean isHot(long voter, long target) {
        JSONObject vote = votes.get(voter + ":" + target);
        return vote != null && vote.optBoolean("hot");
    }

    private boolean isMutual(long a, long b) {
        return isHot(a, b) && isHot(b, a);
    }

    private boolean blocked(long a, long b) {
        return blocks.contains(a + ":" + b) || blocks.contains(b + ":" + a);
    }

    private int likedCount(long id) {
        int count = 0;
        for (long other : users.keySet()) {
            if (isHot(other, id)) {
                count++;
            }
        }
        return count;
    }

    private int mutualCount(long id) {
        int count = 0;
        for (long other : users.keySet()) {
            if (isMutual(other, id)) {
                count++;
            }
        }
        return count;
    }

    /** The User object (dto/User.java field names) of u as the viewer sees it. */
    private JSONObject userJson(JSONObject u, long viewer) throws JSONException {
        long id = uid(u);
        JSONObject json = new JSONObject();
        json.put("user_id", id);
        json.put("name", u.optString("name"));
        json.put("full_name", u.optString("full_name"));
        json.put("avatar", u.optString("avatar"));
        json.put("sex", u.optInt("sex"));
        json.put("age", u.optInt("age"));
        json.put("city_name", u.optString("city_name"));
        json.put("looking_for", u.optInt("looking_for"));
        json.put("is_public", u.optBoolean("is_public", true));
        json.put("instagram_id", u.optLong("instagram_id"));
        json.put("updated", u.optInt("updated"));
        json.put("liked_count", likedCount(id));
        json.put("mutual_count", mutualCount(id));
        json.put("is_mutual", isMutual(id, viewer));
        json.put("is_voted", votes.containsKey(viewer + ":" + id));
        json.put("is_hot", isHot(viewer, id));
        json.put("is_blocked", blocked(viewer, id));
        json.put("is_deleted", false);
        json.put("online_status", System.currentTimeMillis() - u.optLong("last_seen") < 5 * 60 * 1000 ? 1 : 0);
        // users who never signed in can be invited (1 comment, 2 Instagram app, 3 web) until the viewer did so
        json.put("invite_status", u.has("token") || invites.contains(viewer + ":" + id) ? 0 : u.optInt("invite_status"));
        return json;
    }

    private JSONObject newUser() throws JSONException {
        long id = 1;
        for (long existing : users.keySet()) {
            id = Math.max(id, existing + 1);
        }
        JSONObject u = new JSONObject();
        u.put("user_id", id);
        u.put("name", "");
        u.put("full_name", "");
        u.put("avatar", img("user" + id + "_avatar"));
        u.put("city_name", "");
        u.put("instagram_id", 0);
        u.put("is_public", true);
        u.put("updated", ++rev);
        users.put(id, u);
        return u;
    }

    private JSONObject profile(JSONObject u, long viewer) throws JSONException {
        long id = uid(u);
        JSONObject result = ok();
        result.put("user", userJson(u, viewer));
        result.put("photos", photosJson(looks(id), viewer));
        result.put("photoprofile", photoprofileJson(id, viewer));
        result.put("is_mutual", isMutual(id, viewer));
        JSONArray pending = new JSONArray();
        for (JSONObject sent : sentWishes) {
            if (sent.getLong("from") == id && sent.getLong("to") == viewer && sent.getInt("answer_type") == 0) {
                JSONObject wish = wish(sent.getLong("wish_id"));
                JSONObject json = new JSONObject(sent, new String[] {"answer_id", "wish_id", "created"});
                json.put("splash_text", wish.getString("splash_text"));
                json.put("name", u.optString("name"));
                json.put("answers", wish.getJSONArray("answers"));
                pending.put(json);
            }
        }
        result.put("wishes", pending);
        return result;
    }

    /** The next profile, with the user's fans and looks and the level of fans that the seed gives the user. */
    private JSONObject horn(JSONObject me, boolean fansFirst) throws JSONException {
        JSONObject result = nextProfile(me, fansFirst);
        result.put("fans_count", likedCount(uid(me)));
        result.put("photos_count", looks(uid(me)).size());
        result.put("fans_popularity", me.optInt("fans_popularity"));
        return result;
    }

    /** The next profile nobody showed the user yet: not voted, of the sex the user looks for; fans first if asked. */
    private JSONObject nextProfile(JSONObject me, boolean fansFirst) throws JSONException {
        long my = uid(me);
        int lookingFor = me.optInt("looking_for");
        for (int pass = fansFirst ? 0 : 1; pass < 2; pass++) {
            for (JSONObject u : users.values()) {
                long id = uid(u);
                int sex = u.optInt("sex");
                if (id != my && u.optLong("instagram_id") != 0 && u.optInt("age") > 0
                        && !votes.containsKey(my + ":" + id) && !blocked(my, id)
                        && (sex == lookingFor || lookingFor == 3 && sex != 0) && (pass == 1 || isHot(id, my))) {
                    return profile(u, my);
                }
            }
        }
        return ok();
    }

    private JSONObject vote(JSONObject me, long target, boolean hot, boolean next) throws JSONException {
        if (!users.containsKey(target)) {
            return error(404);
        }
        long my = uid(me);
        castVote(my, target, hot);
        JSONObject result = next ? horn(me, true) : ok();
        result.put("is_mutual", isMutual(my, target));
        result.put("mutual_count", mutualCount(my));
        result.put("invite_status", userJson(users.get(target), my).getInt("invite_status"));
        return result;
    }

    private void castVote(long voter, long target, boolean hot) throws JSONException {
        boolean wasMutual = isMutual(voter, target);
        JSONObject vote = new JSONObject();
        vote.put("hot", hot);
        vote.put("rev", ++rev);
        votes.put(voter + ":" + target, vote);
        award(voter, "vote");
        if (!wasMutual && isMutual(voter, target)) {
            openDialog(voter, target);
            openDialog(target, voter);
            award(voter, "mutual");
            award(target, "mutual");
        }
    }

    private int voteRev(long voter, long target) {
        JSONObject vote = votes.get(voter + ":" + target);
        return vote == null ? 0 : vote.optInt("rev");
    }

    /** Fans (users who voted the user hot) or favorites (users the user voted hot) changed after the revision. */
    private JSONObject relations(long my, boolean fans, int since) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject u : users.values()) {
            long id = uid(u);
            if ((fans ? isHot(id, my) : isHot(my, id)) && !blocked(my, id)
                    && Math.max(voteRev(id, my), voteRev(my, id)) > since) {
                list.put(userJson(u, my));
            }
        }
        JSONObject result = ok();
        result.put("updated", rev);
        result.put("users", list);
        return result;
    }

    private JSONObject changedUsers(long my, JSONObject known) throws JSONException {
        JSONArray list = new JSONArray();
        for (java.util.Iterator<String> keys = known.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject u = users.get(number(key));
            if (u != null && (u.optInt("updated") != known.optInt(key) || blocked(my, uid(u)))) {
                list.put(userJson(u, my));
            }
        }
        JSONObject result = ok();
        result.put("users", list);
        return result;
    }

    private JSONObject block(JSONObject me, long id, Map<String, String> params) throws JSONException {
        if (!users.containsKey(id)) {
            return error(404);
        }
        blocks.add(uid(me) + ":" + id);
        if (Boolean.parseBoolean(params.get("is_report"))) {
            record("report", me, params);
        }
        deleteDialog(uid(me), id);
        return ok();
    }

    private JSONObject following(JSONObject me) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray followed = me.optJSONArray("following");
        for (int i = 0; followed != null && i < followed.length(); i++) {
            JSONObject u = byInstagramId(followed.getLong(i));
            if (u != null) {
                list.put(userJson(u, uid(me)));
            }
        }
        JSONObject result = ok();
        result.put("followings", list);
        return result;
    }

    private JSONObject cities(String query) throws JSONException {
        String part = query == null ? "" : query.toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (String city : cities) {
            if (city.toLowerCase(Locale.ROOT).contains(part)) {
                list.put(new JSONObject().put("city_name", city));
            }
        }
        JSONObject result = ok();
        result.put("cities", list);
        return result;
    }

    private JSONObject demoUser(Map<String, String> params) throws JSONException {
        JSONObject u = newUser();
        u.put("sex", (int) number(params.get("sex")));
        u.put("looking_for", (int) number(params.get("looking_for")));
        u.put("city_name", params.containsKey("city_name") ? params.get("city_name") : "");
        for (String key : new String[] {"longitude", "latitude", "device_id"}) {
            if (params.containsKey(key)) {
                u.put(key, params.get(key));
            }
        }
        u.put("session_id", secret());
        u.put("token", secret());
        JSONObject result = ok();
        result.put("profile", userJson(u, uid(u)));
        result.put("session_id", u.getString("session_id"));
        result.put("token", u.getString("token"));
        return result;
    }

    private JSONObject editProfile(JSONObject me, Map<String, String> params) throws JSONException {
        long my = uid(me);
        JSONObject old = new JSONObject(me.toString());
        for (String key : new String[] {"full_name", "city_name", "avatar", "longitude", "latitude"}) {
            if (params.containsKey(key)) {
                me.put(key, params.get(key));
            }
        }
        for (String key : new String[] {"sex", "looking_for"}) {
            if (params.containsKey(key)) {
                me.put(key, (int) number(params.get(key)));
            }
        }
        if (params.containsKey("is_public")) {
            me.put("is_public", Boolean.parseBoolean(params.get("is_public")));
        }
        if (params.containsKey("birthday")) {
            String[] date = params.get("birthday").split("-");
            LocalDate birthday = LocalDate.of(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
            me.put("age", Period.between(birthday, LocalDate.now()).getYears());
        }
        List<JSONObject> added = new ArrayList<>();
        if (params.containsKey("photos")) {
            JSONObject change = new JSONObject(params.get("photos"));
            JSONArray delete = change.optJSONArray("delete");
            for (int i = 0; delete != null && i < delete.length(); i++) {
                JSONObject photo = photos.get(delete.getLong(i));
                if (photo != null && photo.getLong("user_id") == my && !photo.has("category_name")) {
                    photos.remove(delete.getLong(i));
                }
            }
            JSONArray add = change.optJSONArray("add");
            for (int i = 0; add != null && i < add.length(); i++) {
                added.add(addPhoto(my, add.getJSONObject(i)));
            }
        }
        me.put("updated", ++rev);

        String who = displayName(me);
        if (!old.optString("full_name").equals(me.optString("full_name"))) {
            newsForMutuals(me, 15, null, old, displayName(old) + " is now " + who);
        }
        if (!old.optString("avatar").equals(me.optString("avatar"))) {
            newsForMutuals(me, 16, null, old, who + " has a new avatar");
        }
        if (old.optInt("sex") != me.optInt("sex")) {
            newsForMutuals(me, 10, null, old, who + " changed the sex");
        }
        if (old.optInt("looking_for") != me.optInt("looking_for")) {
            newsForMutuals(me, 11, null, old, who + " is now looking for " + LOOKING_FOR[me.optInt("looking_for") & 3]);
        }
        if (old.optBoolean("is_public", true) != me.optBoolean("is_public", true)) {
            newsForMutuals(me, 17, null, old, who + (me.optBoolean("is_public") ? " opened" : " closed") + " the Instagram profile");
        }
        if (added.size() == 1) {
            newsForMutuals(me, 4, added.get(0), old, who + " added a new photo");
        } else if (added.size() > 1) {
            newsForMutuals(me, 5, added.get(0), old, who + " added " + added.size() + " new photos");
        }
        return ok();
    }

    // ---------------------------------------------------------------- photos

    private JSONObject addPhoto(long userId, JSONObject item) throws JSONException {
        JSONObject photo = new JSONObject(item, new String[] {"media_id", "media_url", "thumbnail", "low_resolution",
                "standard_resolution", "category_id", "category_name"});
        photo.put("photo_id", ++lastId);
        photo.put("user_id", userId);
        photos.put(photo.getLong("photo_id"), photo);
        return photo;
    }

    /** An Instagram media item of the seed, in the keys the app sends for photos. */
    private JSONObject media(String name) throws JSONException {
        JSONObject media = new JSONObject();
        media.put("media_id", name);
        media.put("media_url", url() + "instagram/p/" + name + "/");
        media.put("thumbnail", img(name + "_thumb"));
        media.put("low_resolution", img(name + "_low"));
        media.put("standard_resolution", img(name + "_std"));
        return media;
    }

    private static Set<Long> set(Map<Long, Set<Long>> map, long key) {
        Set<Long> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        return set;
    }

    private List<JSONObject> looks(long userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            if (photo.optLong("user_id") == userId && !photo.has("category_name")) {
                list.add(photo);
            }
        }
        return list;
    }

    private List<JSONObject> photoprofile(long userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            if (photo.optLong("user_id") == userId && photo.has("category_name")) {
                list.add(photo);
            }
        }
        list.sort(Comparator.comparingInt((JSONObject photo) -> photo.optInt("position")));
        return list;
    }

    private JSONObject photoJson(JSONObject photo, long viewer) throws JSONException {
        JSONObject json = new JSONObject(photo, PHOTO_KEYS);
        long id = photo.getLong("photo_id");
        Set<Long> liked = set(likes, id);
        Set<Long> seen = new HashSet<>(set(skips, id));
        seen.addAll(liked);
        json.put("likes_count", liked.size());
        json.put("is_liked", liked.contains(viewer));
        json.put("likeability", seen.isEmpty() ? 0 : Math.round(liked.size() * 10f / seen.size()) * 10);
        return json;
    }

    private JSONArray photosJson(List<JSONObject> list, long viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject photo : list) {
            array.put(photoJson(photo, viewer));
        }
        return array;
    }

    /** The photoprofile in the user's order, then an empty slot for every category without a photo. */
    private JSONArray photoprofileJson(long userId, long viewer) throws JSONException {
        JSONArray array = new JSONArray();
        Set<Integer> filled = new HashSet<>();
        for (JSONObject photo : photoprofile(userId)) {
            array.put(photoJson(photo, viewer));
            filled.add(photo.optInt("category_id"));
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (!filled.contains(category.getInt("category_id"))) {
                JSONObject slot = new JSONObject(category, new String[] {"category_id", "category_name"});
                slot.put("photo_id", 0);
                slot.put("user_id", userId);
                array.put(slot);
            }
        }
        return array;
    }

    private JSONObject editPhotoprofile(JSONObject me, JSONArray items) throws JSONException {
        long my = uid(me);
        Map<String, JSONObject> kept = new HashMap<>();
        for (JSONObject photo : photoprofile(my)) {
            kept.put(photo.optString("media_id"), photo);
            photos.remove(photo.getLong("photo_id"));
        }
        JSONObject first = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject photo = kept.get(item.optString("media_id"));
            if (photo == null) {
                photo = addPhoto(my, item);
            } else {
                photos.put(photo.getLong("photo_id"), photo);
            }
            photo.put("category_id", item.getInt("category_id"));
            photo.put("category_name", item.getString("category_name"));
            photo.put("position", i);
            first = first == null ? photo : first;
        }
        me.put("updated", ++rev);
        newsForMutuals(me, 23, first, me, displayName(me) + " updated the photoprofile");
        return ok();
    }

    private JSONObject ownPhoto(long userId, long photoId) {
        JSONObject photo = photos.get(photoId);
        return photo != null && photo.optLong("user_id") == userId ? photo : null;
    }

    private JSONObject like(long my, long owner, long photoId) throws JSONException {
        JSONObject photo = ownPhoto(owner, photoId);
        if (photo == null) {
            return error(404);
        }
        Set<Long> before = topUsers();
        set(likes, photoId).add(my);
        award(my, "like");
        if (!before.contains(owner) && topUsers().contains(owner)) {
            JSONObject u = users.get(owner);
            news(owner, 8, u, photo, u, "You are in the Top 100, " + displayName(u) + "!");
            newsForMutuals(u, 9, photo, u, displayName(u) + " is in the Top 100");
            award(owner, "top");
        }
        JSONObject result = ok();
        result.put("likes_count", set(likes, photoId).size());
        return result;
    }

    private JSONObject skip(long my, long owner, long photoId) throws JSONException {
        if (ownPhoto(owner, photoId) == null) {
            return error(404);
        }
        set(skips, photoId).add(my);
        return ok();
    }

    /** Liked photos, most liked first, at most 100. */
    private List<JSONObject> top(long viewer) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            if (!set(likes, photo.optLong("photo_id")).isEmpty() && !blocked(viewer, photo.optLong("user_id"))) {
                list.add(photo);
            }
        }
        list.sort(Comparator.comparingInt((JSONObject photo) -> -set(likes, photo.optLong("photo_id")).size())
                .thenComparingLong(photo -> photo.optLong("photo_id")));
        return list.size() > 100 ? list.subList(0, 100) : list;
    }

    private Set<Long> topUsers() {
        Set<Long> owners = new HashSet<>();
        for (JSONObject photo : top(0)) {
            owners.add(photo.optLong("user_id"));
        }
        return owners;
    }

    private JSONObject top100(long my, long userId) throws JSONException {
        List<JSONObject> list = top(my);
        JSONArray array = new JSONArray();
        boolean found = false;
        for (JSONObject photo : list) {
            found |= photo.optLong("user_id") == userId;
            JSONObject json = userJson(users.get(photo.getLong("user_id")), my);
            JSONObject photoJson = photoJson(photo, my);
            for (String key : PHOTO_KEYS) {
                json.putOpt(key, photoJson.opt(key));
            }
            for (String key : new String[] {"likes_count", "is_liked", "likeability"}) {
                json.put(key, photoJson.get(key));
            }
            array.put(json);
        }
        if (userId != 0 && !found) {
            return error(404);
        }
        JSONObject result = ok();
        result.put("photos", array);
        return result;
    }

    // ---------------------------------------------------------------- private messages

    private static String key(long owner, long companion) {
        return owner + ":" + companion;
    }

    private void openDialog(long owner, long companion) throws JSONException {
        JSONObject dialog = dialogs.get(key(owner, companion));
        if (dialog == null) {
            dialog = new JSONObject();
            dialog.put("cleared", 0);
            dialog.put("created", now());
            dialogs.put(key(owner, companion), dialog);
        }
        dialog.put("deleted", false);
        dialog.put("rev", ++rev);
    }

    private void touchDialog(long owner, long companion) throws JSONException {
        JSONObject dialog = dialogs.get(key(owner, companion));
        if (dialog != null) {
            dialog.put("rev", ++rev);
        }
    }

    private void deleteDialog(long owner, long companion) throws JSONException {
        JSONObject dialog = dialogs.get(key(owner, companion));
        if (dialog != null) {
            dialog.put("deleted", true);
            dialog.put("cleared", lastId);
            dialog.put("rev", ++rev);
        }
    }

    /** The messages of a dialog the owner still sees (not deleted by the owner), oldest first. */
    private List<JSONObject> visibleMessages(long owner, long companion) {
        JSONObject dialog = dialogs.get(key(owner, companion));
        long cleared = dialog == null ? 0 : dialog.optLong("cleared");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : messages) {
            long from = message.optLong("from");
            long to = message.optLong("to");
            if ((from == owner && to == companion || from == companion && to == owner)
                    && message.optLong("message_id") > cleared) {
                list.add(message);
            }
        }
        return list;
    }

    private JSONObject messageJson(JSONObject message, long owner) throws JSONException {
        JSONObject json = new JSONObject(message, new String[] {"message_id", "message", "created", "status"});
        boolean incoming = message.getLong("to") == owner;
        json.put("incoming", incoming);
        json.put("user_id", incoming ? message.getLong("from") : message.getLong("to"));
        return json;
    }

    private JSONObject sendMessage(long my, long companion, String text) throws JSONException {
        if (!users.containsKey(companion)) {
            return error(404);
        }
        if (blocked(my, companion)) {
            return error(403);
        }
        JSONObject message = new JSONObject();
        message.put("message_id", ++lastId);
        message.put("from", my);
        message.put("to", companion);
        message.put("message", text == null ? "" : text);
        message.put("created", now());
        message.put("status", 0);
        messages.add(message);
        openDialog(my, companion);
        openDialog(companion, my);
        JSONObject result = ok();
        result.put("message_id", message.getLong("message_id"));
        return result;
    }

    /** Dialogs changed after the revision; fetching them delivers the messages sent to the user. */
    private JSONObject dialogList(long my, int since) throws JSONException {
        for (JSONObject message : messages) {
            if (message.getLong("to") == my && message.getInt("status") == 0) {
                message.put("status", 1);
                touchDialog(message.getLong("from"), my);
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : dialogs.entrySet()) {
            String[] pair = entry.getKey().split(":");
            JSONObject dialog = entry.getValue();
            long companion = Long.parseLong(pair[1]);
            if (Long.parseLong(pair[0]) != my || dialog.getInt("rev") <= since) {
                continue;
            }
            if (dialog.getBoolean("deleted")) {
                list.put(new JSONObject().put("user_id", companion).put("deleted", true));
                continue;
            }
            JSONObject item = userJson(users.get(companion), my);
            List<JSONObject> visible = visibleMessages(my, companion);
            int newCount = 0;
            for (JSONObject message : visible) {
                if (message.getLong("to") == my && message.getInt("status") < 2) {
                    newCount++;
                }
            }
            if (visible.isEmpty()) {
                // a mutual without messages yet: the app shows "you liked each other"
                item.put("message", "");
                item.put("message_id", 0);
                item.put("created", dialog.getLong("created"));
                item.put("incoming", false);
                item.put("status", 0);
            } else {
                JSONObject last = messageJson(visible.get(visible.size() - 1), my);
                for (String key : new String[] {"message", "message_id", "created", "incoming", "status"}) {
                    item.put(key, last.get(key));
                }
            }
            item.put("new_count", newCount);
            list.put(item);
        }
        JSONObject result = ok();
        result.put("updated", rev);
        result.put("messages", list);
        return result;
    }

    /** Messages after last_id; fetching them marks the messages to the user read. */
    private JSONObject chat(long my, long companion, long lastMessageId) throws JSONException {
        boolean read = false;
        JSONArray list = new JSONArray();
        for (JSONObject message : visibleMessages(my, companion)) {
            if (message.getLong("to") == my && message.getInt("status") < 2) {
                message.put("status", 2);
                read = true;
            }
            if (message.getLong("message_id") > lastMessageId) {
                list.put(messageJson(message, my));
            }
        }
        if (read) {
            touchDialog(companion, my);
            touchDialog(my, companion);
        }
        JSONObject result = ok();
        result.put("messages", list);
        return result;
    }

    // ---------------------------------------------------------------- feed and badges

    private void news(long owner, int type, JSONObject subject, JSONObject photo, JSONObject old, String alert)
            throws JSONException {
        JSONObject data = new JSONObject();
        data.put("user_id", uid(subject));
        data.put("name", subject.optString("name"));
        data.put("full_name", subject.optString("full_name"));
        data.put("avatar", subject.optString("avatar"));
        data.put("sex", subject.optInt("sex"));
        data.put("looking_for", subject.optInt("looking_for"));
        data.put("is_public", subject.optBoolean("is_public", true));
        data.put("updated", subject.optInt("updated"));
        data.put("full_name_old", old.optString("full_name"));
        data.put("avatar_old", old.optString("avatar"));
        data.put("sex_old", old.optInt("sex"));
        data.put("looking_for_old", old.optInt("looking_for"));
        data.put("is_public_old", old.optBoolean("is_public", true));
        data.put("photo_id", photo == null ? 0 : photo.getLong("photo_id"));
        data.put("likes_count", photo == null ? 0 : set(likes, photo.getLong("photo_id")).size());
        if (photo != null) {
            data.put("standard_resolution", photo.optString("standard_resolution"));
            data.put("low_resolution", photo.optString("low_resolution"));
        }
        data.put("alert", alert);
        JSONObject item = new JSONObject();
        item.put("message_id", ++lastId);
        item.put("type", type);
        item.put("created", now());
        item.put("data", data);
        JSONObject entry = new JSONObject();
        entry.put("owner", owner);
        entry.put("rev", ++rev);
        entry.put("item", item);
        feed.add(entry);
    }

    private void newsForMutuals(JSONObject subject, int type, JSONObject photo, JSONObject old, String alert)
            throws JSONException {
        for (long other : new ArrayList<>(users.keySet())) {
            if (isMutual(other, uid(subject))) {
                news(other, type, subject, photo, old, alert);
            }
        }
    }

    private JSONObject feed(long my, int since) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject entry : feed) {
            if (entry.getLong("owner") == my && entry.getInt("rev") > since) {
                list.put(entry.getJSONObject("item"));
            }
        }
        JSONObject result = ok();
        result.put("updated", rev);
        result.put("feed", list);
        return result;
    }

    /** Awards the badges earned by the event ("vote", "mutual", "like", "wish", "top") the first time. */
    private void award(long userId, String event) throws JSONException {
        for (int i = 0; i < badges.length(); i++) {
            JSONObject badge = badges.getJSONObject(i);
            String key = userId + ":" + badge.getInt("achieve_id");
            if (event.equals(badge.optString("event")) && !awarded.containsKey(key)) {
                awarded.put(key, false);
                JSONObject u = users.get(userId);
                newsForMutuals(u, 21, null, u, displayName(u) + " got the " + badge.getString("name") + " badge");
            }
        }
    }

    /** All badges; active ones are awarded, read ones were already listed as active before. */
    private JSONObject badgeList(long my) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < badges.length(); i++) {
            JSONObject badge = badges.getJSONObject(i);
            String key = my + ":" + badge.getInt("achieve_id");
            JSONObject json = new JSONObject(badge, BADGE_KEYS);
            json.put("active", awarded.containsKey(key));
            json.put("read", Boolean.TRUE.equals(awarded.get(key)));
            list.put(json);
            if (awarded.containsKey(key)) {
                awarded.put(key, true);
            }
        }
        JSONObject result = ok();
        result.put("badges", list);
        return result;
    }

    // ---------------------------------------------------------------- secret wishes

    private JSONObject wish(long wishId) throws JSONException {
        for (int i = 0; i < wishes.length(); i++) {
            if (wishes.getJSONObject(i).getLong("wish_id") == wishId) {
                return wishes.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject wishList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < wishes.length(); i++) {
            list.put(new JSONObject(wishes.getJSONObject(i), new String[] {"wish_id", "wish_text"}));
        }
        JSONObject result = ok();
        result.put("wishes", list);
        return result;
    }

    /** A wish about an Instagram friend; the friend is asked when viewing the sender's profile. */
    private JSONObject sendWish(JSONObject me, Map<String, String> params) throws JSONException {
        long wishId = number(params.get("wish_id"));
        if (wish(wishId) == null) {
            return error(404);
        }
        long instagramId = number(params.get("instagram_id"));
        JSONObject friend = byInstagramId(instagramId);
        if (friend == null) {
            friend = newUser();
            friend.put("instagram_id", instagramId);
            friend.put("name", params.get("name"));
            friend.put("full_name", params.get("full_name"));
            friend.put("avatar", params.get("avatar"));
            friend.put("profile_picture", params.get("avatar"));
            friend.put("invite_status", 1);
        }
        JSONObject sent = new JSONObject();
        sent.put("answer_id", ++lastId);
        sent.put("wish_id", wishId);
        sent.put("from", uid(me));
        sent.put("to", uid(friend));
        sent.put("answer_type", 0);
        sent.put("answer_text", "");
        sent.put("read", false);
        sent.put("created", now());
        sentWishes.add(sent);
        award(uid(me), "wish");
        return ok();
    }

    /** The user's wishes with their answers; answered ones count as read once listed. */
    private JSONObject answers(long my) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject sent : sentWishes) {
            if (sent.getLong("from") != my) {
                continue;
            }
            JSONObject friend = users.get(sent.getLong("to"));
            JSONObject json = new JSONObject(sent, new String[] {"answer_id", "wish_id", "answer_type", "answer_text",
                    "read", "created"});
            json.put("wish_text", wish(sent.getLong("wish_id")).getString("wish_text"));
            json.put("user_id", uid(friend));
            json.put("instagram_id", friend.optLong("instagram_id"));
            json.put("name", friend.optString("name"));
            json.put("full_name", friend.optString("full_name"));
            json.put("avatar", friend.optString("avatar"));
            list.put(json);
            if (sent.getInt("answer_type") != 0) {
                sent.put("read", true);
            }
        }
        JSONObject result = ok();
        result.put("answers", list);
        return result;
    }

    private JSONObject answer(JSONObject me, long answerId, long answerType) throws JSONException {
        for (JSONObject sent : sentWishes) {
            if (sent.getLong("answer_id") == answerId && sent.getLong("to") == uid(me)) {
                JSONArray options = wish(sent.getLong("wish_id")).getJSONArray("answers");
                for (int i = 0; i < options.length(); i++) {
                    if (options.getJSONObject(i).getLong("answer_id") == answerType) {
                        String text = options.getJSONObject(i).getString("answer_text");
                        sent.put("answer_type", answerType);
                        sent.put("answer_text", text);
                        sent.put("read", false);
                        news(sent.getLong("from"), 26, me, null, me, displayName(me) + " answered your wish: " + text);
                        return ok();
                    }
                }
                return error(400);
            }
        }
        return error(404);
    }

    // ---------------------------------------------------------------- Instagram

    private JSONObject recentMedia(long instagramId, Map<String, String> params) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject meta = new JSONObject();
        result.put("meta", meta);
        JSONObject owner = byInstagramId(instagramId);
        boolean tokenKnown = false;
        for (JSONObject u : users.values()) {
            tokenKnown |= u.has("access_token") && u.getString("access_token").equals(params.get("access_token"));
        }
        if (owner == null || !tokenKnown) {
            // A bad token or an unknown owner gives only meta.code 400 here. Instagram's API also
            // put error_type and error_message in meta.
            meta.put("code", 400);
            return result;
        }
        meta.put("code", 200);
        // Media are returned whatever the owner's is_public flag is. Instagram's API refused the
        // recent media of a private account to a token whose user did not follow it.
        JSONArray names = owner.has("media") ? owner.getJSONArray("media") : new JSONArray();
        int count = params.containsKey("count") ? (int) number(params.get("count")) : 20;
        int start = 0;
        for (int i = 0; i < names.length(); i++) {
            if (names.getString(i).equals(params.get("max_id"))) {
                start = i + 1;
            }
        }
        int end = Math.min(names.length(), start + count);
        JSONArray data = new JSONArray();
        for (int i = start; i < end; i++) {
            JSONObject media = media(names.getString(i));
            JSONObject images = new JSONObject();
            for (String size : new String[] {"thumbnail", "low_resolution", "standard_resolution"}) {
                // Each image size carries only a url in this stub. Instagram's image objects also
                // gave width and height.
                images.put(size, new JSONObject().put("url", media.getString(size)));
            }
            JSONObject item = new JSONObject();
            item.put("id", media.getString("media_id"));
            item.put("link", media.getString("media_url"));
            item.put("user", new JSONObject().put("profile_picture", owner.optString("profile_picture")));
            item.put("images", images);
            data.put(item);
        }
        result.put("pagination", new JSONObject().put("next_max_id", end < names.length() ? names.getString(end - 1) : "0"));
        result.put("data", data);
        return result;
    }

    /**
     * The Instagram sign-in: picks the account (instagram_id if given, else the first seeded user who never signed
     * in, else a new one), or turns the demo user of the given session into that account. Fills the six cookies
     * AuthActivity.onLoginSuccess reads and answers null, or answers the error text.
     */
    private String login(Map<String, String> params, List<String> cookies) throws JSONException, IOException {
        String redirect = params.get("redirect_uri");
        if (redirect != null && redirect.contains("?")) {
            // a demo user's token string is appended to the redirect_uri without encoding
            params.putAll(parse(redirect.substring(redirect.indexOf('?') + 1)));
        }
        // The account is chosen from instagram_id or from the seeded users, with no login form.
        // Instagram's sign-in page makes the user log in and authorize the app before anything is
        // issued.
        long instagramId = number(params.get("instagram_id"));
        JSONObject u;
        if (params.containsKey("token")) {
            u = userBySession(params);
            if (u == null || u.optLong("instagram_id") != 0) {
                return "Your demo session has expired";
            }
            if (byInstagramId(instagramId) != null) {
                return "This Instagram account is already in use";
            }
            giveInstagramAccount(u, instagramId);
        } else {
            u = byInstagramId(instagramId);
            for (JSONObject candidate : users.values()) {
                if (u == null && instagramId == 0 && candidate.optLong("instagram_id") != 0 && !candidate.has("token")) {
                    u = candidate;
                }
            }
            if (u == null) {
                u = newUser();
                giveInstagramAccount(u, instagramId);
            }
        }
        if (params.containsKey("device_id")) {
            u.put("device_id", params.get("device_id"));
        }
        if (!u.has("token")) {
            u.put("session_id", secret());
            u.put("token", secret());
            for (long other : users.keySet()) {
                if (isHot(other, uid(u))) {
                    news(other, 6, u, null, u, displayName(u) + ", whom you liked, has joined");
                }
                if (invites.contains(other + ":" + uid(u))) {
                    news(other, 7, u, null, u, displayName(u) + ", whom you invited, has joined");
                }
            }
        }
        if (!u.has("access_token")) {
            u.put("access_token", secret());
        }
        JSONObject data = userJson(u, uid(u));
        data.remove("user_id");
        cookies.add("session_id=" + u.getString("session_id"));
        cookies.add("access_token=" + u.getString("access_token"));
        cookies.add("token=" + u.getString("token"));
        cookies.add("user_id=" + uid(u));
        cookies.add("user_data=" + URLEncoder.encode(data.toString(), "UTF-8"));
        cookies.add("instagram_id=" + u.getLong("instagram_id"));
        return null;
    }

    /** A new Instagram account (with a few media) for the user; a new id unless one is given. */
    private void giveInstagramAccount(JSONObject u, long instagramId) throws JSONException {
        long id = instagramId;
        if (id == 0) {
            id = 2000;
            for (JSONObject other : users.values()) {
                id = Math.max(id, other.optLong("instagram_id") + 1);
            }
        }
        String name = "insta" + id;
        u.put("instagram_id", id);
        u.put("name", name);
        u.put("full_name", "Insta User " + id);
        u.put("avatar", img(name + "_avatar"));
        u.put("profile_picture", img(name + "_avatar"));
        JSONArray media = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            media.put(name + "_" + i);
        }
        u.put("media", media);
        u.put("updated", ++rev);
    }

    // ---------------------------------------------------------------- seed

    private void seed(JSONObject seed) throws JSONException {
        JSONArray cityArray = seed.getJSONArray("cities");
        for (int i = 0; i < cityArray.length(); i++) {
            cities.add(cityArray.getString(i));
        }
        categories = seed.getJSONArray("categories");
        wishes = seed.getJSONArray("wishes");
        badges = seed.getJSONArray("badges");
        for (int i = 0; i < badges.length(); i++) {
            JSONObject badge = badges.getJSONObject(i);
            String name = "badge" + badge.getInt("achieve_id");
            badge.put("img_small", img(name + "_small"));
            badge.put("img_standard", img(name + "_standard"));
            badge.put("img_big", img(name + "_big"));
        }
        JSONArray userArray = seed.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject u = userArray.getJSONObject(i);
            JSONArray looks = (JSONArray) u.remove("photos");
            JSONArray photoprofile = (JSONArray) u.remove("photoprofile");
            u.put("avatar", img(u.getString("name") + "_avatar"));
            u.put("profile_picture", u.getString("avatar"));
            u.put("is_public", u.optBoolean("is_public", true));
            u.put("updated", ++rev);
            users.put(uid(u), u);
            for (int j = 0; looks != null && j < looks.length(); j++) {
                addPhoto(uid(u), media(looks.getString(j)));
            }
            for (int j = 0; photoprofile != null && j < photoprofile.length(); j++) {
                JSONObject item = media(photoprofile.getJSONObject(j).getString("media"));
                int categoryId = photoprofile.getJSONObject(j).getInt("category_id");
                for (int k = 0; k < categories.length(); k++) {
                    if (categories.getJSONObject(k).getInt("category_id") == categoryId) {
                        item.put("category_id", categoryId);
                        item.put("category_name", categories.getJSONObject(k).getString("category_name"));
                    }
                }
                addPhoto(uid(u), item).put("position", j);
            }
        }
        JSONArray voteArray = seed.optJSONArray("votes");
        for (int i = 0; voteArray != null && i < voteArray.length(); i++) {
            JSONObject vote = voteArray.getJSONObject(i);
            castVote(vote.getLong("voter"), vote.getLong("target"), vote.getBoolean("hot"));
        }
        JSONArray likeArray = seed.optJSONArray("likes");
        for (int i = 0; likeArray != null && i < likeArray.length(); i++) {
            JSONObject like = likeArray.getJSONObject(i);
            for (JSONObject photo : new ArrayList<>(photos.values())) {
                if (photo.getString("media_id").equals(like.getString("media"))) {
                    like(like.getLong("user_id"), photo.getLong("user_id"), photo.getLong("photo_id"));
                }
            }
        }
        JSONArray messageArray = seed.optJSONArray("messages");
        for (int i = 0; messageArray != null && i < messageArray.length(); i++) {
            JSONObject message = messageArray.getJSONObject(i);
            sendMessage(message.getLong("from"), message.getLong("to"), message.getString("message"));
        }
    }

    private static byte[] blankPng() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0xCCCCCC);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
