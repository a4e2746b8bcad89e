/*
 * Stands in for the game's puzzle server: the backend that app.api.PuzzleApi posts to (baseUrl)
 * and the image store that PuzzleApi.imageBaseUrl names. It serves, on this machine only, the
 * data of one folder: sections.json (the catalogue), daily.json (daily puzzles), images/ and an
 * optional users.json ({uniqueUserId: {adFree, coinCount, starCount, lastAchievement,
 * completedPuzzles, purchasedItems}}). Players are kept in memory. Purchases are never verified.
 *
 * Run: java -cp <classes and test classpath> puzzleserver.PuzzleServer [port] [data folder]
 * (defaults 8642 and stubs/puzzleserver/data), then point the app at it with the system property
 * puzzle.server.url=http://127.0.0.1:<port>/ (8642 is the app's default).
 */
package puzzleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PuzzleServer {
    private final File dataDir;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Set<String> applied = new HashSet<>();
    private HttpServer server;
    private long lastServerTime;

    public PuzzleServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        File seed = new File(dataDir, "users.json");
        if (seed.exists()) {
            JSONObject all = new JSONObject(read(seed));
            for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                String id = it.next();
                users.put(id, all.getJSONObject(id));
            }
        }
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/images/")) {
                File image = new File(new File(dataDir, "images"), new File(path).getName());
                body = image.exists() ? Files.readAllBytes(image.toPath()) : new byte[0];
                status = image.exists() ? 200 : 404;
                type = "image/jpeg";
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply = answer(path.substring(1), request);
                status = reply != null ? 200 : 404;
                body = (reply != null ? reply : "").getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, JSONObject request) throws Exception {
        switch (endpoint) {
            case "getPuzzleSectionData": {
                JSONObject catalogue = new JSONObject(read(new File(dataDir, "sections.json")));
                long lastUpdated = catalogue.optLong("lastUpdated");
                // nothing newer: only the time, so the app keeps what it has
                return lastUpdated > request.optLong("lastUpdated") ? catalogue.toString() : new JSONObject().put("lastUpdated", lastUpdated).toString();
            }
            case "getDailyPuzzleList": {
                JSONArray all = new JSONArray(read(new File(dataDir, "daily.json")));
                JSONArray newer = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject daily = all.getJSONObject(i);
                    long time = new GregorianCalendar(daily.getInt("yearInt"), daily.getInt("monthInt") - 1, daily.getInt("dayInt")).getTimeInMillis();
                    if (time > request.optLong("lastAvailable")) newer.put(daily);
                }
                return newer.toString();
            }
            case "syncUserProgressData":
                return sync(request.getString("userInfo"), new JSONObject(request.getString("progressData"))).toString();
            case "syncUserPurchasedItems": {
                Set<String> items = purchased(request.getString("uniqueUserId"));
                if (request.optString("purchasedItems").startsWith("[")) addAll(items, new JSONArray(request.getString("purchasedItems")));
                return savePurchased(request.getString("uniqueUserId"), items).toString();
            }
            case "addUserPurchasedItems": {
                Set<String> items = purchased(request.getString("uniqueUserId"));
                addAll(items, new JSONArray(request.getString("purchasedItems")));
                return new JSONObject().put("result", true).put("purchasedItems", savePurchased(request.getString("uniqueUserId"), items)).toString();
            }
            case "removeUserPurchasedItem": {
                Set<String> items = purchased(request.getString("uniqueUserId"));
                boolean removed = items.remove(request.getString("purchasedItemUuid"));
                savePurchased(request.getString("uniqueUserId"), items);
                return new JSONObject().put("result", removed).toString();
            }
            case "verifyInAppPurchase":
                return new JSONObject().put("result", false).toString();
            default:
                return null;
        }
    }

    private JSONObject user(String id) {
        if (!users.containsKey(id)) users.put(id, new JSONObject());
        return users.get(id);
    }

    private Set<String> purchased(String userId) {
        Set<String> items = new LinkedHashSet<>();
        addAll(items, user(userId).optJSONArray("purchasedItems"));
        return items;
    }

    private static void addAll(Set<String> items, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.optString(i));
    }

    private JSONArray savePurchased(String userId, Set<String> items) throws Exception {
        JSONArray array = new JSONArray(items);
        user(userId).put("purchasedItems", array);
        return array;
    }

    /**
     * A player new to the server starts from the app's totals; a known one gets the app's queued
     * transactions applied once each (by trSourceId and seqId). Completed puzzles the server has
     * not seen are stamped with the server time; the reply holds the totals and every record
     * newer than the app's lastServerTime.
     */
    private JSONObject sync(String userId, JSONObject progress) throws Exception {
        JSONObject user = user(userId);
        boolean known = user.has("coinCount");
        if (!known) {
            for (String key : new String[]{"adFree", "coinCount", "starCount", "lastAchievement"}) user.put(key, progress.get(key));
        }
        JSONArray transactions = progress.optJSONArray("transactions");
        for (int i = 0; transactions != null && i < transactions.length(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            // a new player's totals already hold its queued transactions
            if (!applied.add(userId + ":" + progress.optString("trSourceId") + ":" + transaction.optLong("seqId")) || !known) continue;
            if (transaction.has("coinCount")) user.put("coinCount", Math.max(0, user.getInt("coinCount") + transaction.getInt("coinCount")));
            if (transaction.has("starCount")) user.put("starCount", user.getInt("starCount") + transaction.getInt("starCount"));
            if (transaction.has("adFree")) user.put("adFree", transaction.getBoolean("adFree"));
            if (transaction.has("lastAchievement")) user.put("lastAchievement", Math.max(user.optLong("lastAchievement"), transaction.getLong("lastAchievement")));
        }
        JSONArray records = user.optJSONArray("completedPuzzles") != null ? user.getJSONArray("completedPuzzles") : new JSONArray();
        JSONArray incoming = progress.optJSONArray("completedPuzzles");
        for (int i = 0; incoming != null && i < incoming.length(); i++) {
            JSONObject record = incoming.getJSONObject(i);
            if (!contains(records, record)) {
                lastServerTime = Math.max(System.currentTimeMillis(), lastServerTime + 1);
                records.put(new JSONObject(record.toString()).put("serverTime", lastServerTime));
            }
        }
        user.put("completedPuzzles", records);

        JSONArray newer = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).optLong("serverTime") > progress.optLong("lastServerTime")) newer.put(records.getJSONObject(i));
        }
        return new JSONObject().put("adFree", user.optBoolean("adFree")).put("coinCount", user.optInt("coinCount"))
                .put("starCount", user.optInt("starCount")).put("lastAchievement", user.optLong("lastAchievement")).put("completedPuzzles", newer);
    }

    private static boolean contains(JSONArray records, JSONObject record) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject known = records.optJSONObject(i);
            if (known.optString("id").equals(record.optString("id")) && known.optLong("time") == record.optLong("time")) return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File data = new File(args.length > 1 ? args[1] : "stubs/puzzleserver/data");
        port = new PuzzleServer(data).start(port);
        System.out.println("Puzzle server on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
    }
}
