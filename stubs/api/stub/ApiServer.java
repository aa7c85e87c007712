/*
 * Stand-in for the TV API server (api.php), which the app reaches through RequestHandler and
 * QuavebexURLConnection and which cannot be had here. It answers the app's encrypted JSON
 * functions from data.json, keeps what the app changes (registered devices and add-ons, user
 * sessions) in memory, and serves small HLS playlists for the stream URLs it hands out.
 * Run: java -cp <test class path> stub.ApiServer <port> [data file]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private static final String PREFIX = "HASH_SALT_PREFIX_PLACEHOLDER";
    private static final String SUFFIX = "HASH_SALT_SUFFIX_PLACEHOLDER";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    // id hash -> login and its AES key
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    // caller -> ids of the add-ons it registered
    private final Map<String, Set<String>> addons = new ConcurrentHashMap<>();
    // device id -> user logged in on it; the device's own login then acts for that user
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private static class Login {
        String name;
        SecretKeySpec key;
    }

    public ApiServer(File dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            addLogin("#register", "REGISTER_KEY_PLACEHOLDER");
            JSONArray list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject account = list.getJSONObject(i);
                accounts.put(account.getString("username"), account);
                addLogin(account.getString("username"), account.getString("password"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/api.php", this::api);
        server.createContext("/", this::playlist);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // billing stand-in: a voucher is never activated here; only test code (a subclass) may override it
    protected boolean activateVoucher(String code) {
        return false;
    }

    public static void main(String[] args) throws Exception {
        ApiServer apiServer = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/api/data.json"));
        apiServer.start(Integer.parseInt(args[0]));
        System.out.println("API stand-in listening on http://127.0.0.1:" + apiServer.getPort());
        Thread.currentThread().join();
    }

    // --- crypto, as RequestHandler frames it ---

    static String hex(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addLogin(String name, String password) {
        Login login = new Login();
        login.name = name;
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(hex("SHA-256", PREFIX + password + SUFFIX).getBytes(StandardCharsets.UTF_8));
            login.key = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        logins.put(hex("SHA-256", PREFIX + name + SUFFIX), login);
    }

    private static byte[] decrypt(SecretKeySpec key, byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, 16));
        byte[] deflated = cipher.doFinal(body, 16, body.length - 16);
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated))) {
            return in.readAllBytes();
        }
    }

    private static byte[] encrypt(SecretKeySpec key, byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(new CipherOutputStream(out, cipher))) {
            deflater.write(plain);
        }
        return out.toByteArray();
    }

    // --- HTTP ---

    private void api(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            Login login = query != null && query.startsWith("id=") ? logins.get(query.substring(3)) : null;
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request;
            try {
                request = new JSONObject(new String(decrypt(login.key, body), StandardCharsets.UTF_8));
            } catch (Exception e) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            byte[] reply;
            try {
                reply = encrypt(login.key, answer(login.name, request).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private void playlist(HttpExchange exchange) throws IOException {
        try {
            String text = null;
            try {
                text = hls(exchange.getRequestURI().getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (text == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    // /hls/<name>.m3u8: a master playlist when the data gives a resolution (its media playlist is
    // /hls/<name>_live.m3u8), else a live media playlist; /archive/<id_content>/<from>-<to>.m3u8: VOD
    private String hls(String path) throws JSONException {
        JSONObject playlists = data.getJSONObject("playlists");
        if (path.startsWith("/hls/") && path.endsWith(".m3u8")) {
            String name = path.substring(5, path.length() - 5);
            JSONObject p = playlists.optJSONObject(name);
            if (p != null && p.has("resolution")) {
                StringBuilder s = new StringBuilder("#EXTM3U\n");
                JSONArray audio = p.optJSONArray("audio");
                for (int i = 0; audio != null && i < audio.length(); i++) {
                    s.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(audio.getString(i))
                            .append("\",LANGUAGE=\"").append(audio.getString(i)).append("\",DEFAULT=")
                            .append(i == 0 ? "YES" : "NO").append(",AUTOSELECT=YES\n");
                }
                s.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(p.optInt("bandwidth")).append(",RESOLUTION=")
                        .append(p.getString("resolution")).append(audio != null ? ",AUDIO=\"audio\"" : "").append('\n');
                return s.append(name).append("_live.m3u8\n").toString();
            }
            if (p == null && name.endsWith("_live")) {
                name = name.substring(0, name.length() - 5);
                p = playlists.optJSONObject(name);
            }
            if (p == null) return null;
            long sequence = System.currentTimeMillis() / 10000;
            StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(sequence).append('\n');
            if (p.has("key")) {
                s.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(base()).append(p.getString("key")).append("\"\n");
            }
            // Each live media playlist lists three 10-second segments, but no handler here ever
            // serves them. A path such as /hls/name_123.ts neither ends in .m3u8 nor matches the
            // archive pattern, so hls returns null and the request gets 404. A player therefore
            // receives the playlist but no media, unlike a real HLS stream, whose listed segments
            // can be fetched.
            for (long i = sequence; i < sequence + 3; i++) s.append("#EXTINF:10.0,\n").append(name).append('_').append(i).append(".ts\n");
            return s.toString();
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("archive") && parts[3].matches("\\d+-\\d+\\.m3u8")) {
            JSONObject channel = channel(parts[2]);
            if (channel == null || !channel.optBoolean("archive")) return null;
            String[] times = parts[3].substring(0, parts[3].length() - 5).split("-");
            long from = Long.parseLong(times[0]), length = Long.parseLong(times[1]) - from;
            StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (long t = 0; t < length; t += 10) {
                // The archive segments are likewise only named and get 404 when requested. For
                // example, from 1000 and to 1025 give segments of 10, 10 and 5 seconds.
                s.append("#EXTINF:").append(Math.min(10, length - t)).append(".0,\n").append(parts[2]).append('_').append(from + t).append(".ts\n");
            }
            return s.append("#EXT-X-ENDLIST\n").toString();
        }
        return null;
    }

    // --- functions ---

    protected JSONObject answer(String login, JSONObject request) throws Exception {
        JSONObject device = request.optJSONObject("device");
        String deviceId = device != null ? device.optString("id", login) : login;
        String caller = sessions.getOrDefault(login, login);
        long now = System.currentTimeMillis();
        JSONObject reply = new JSONObject();
        switch (request.getString("function")) {
            case "Register":
                String id = request.getString("username");
                addLogin(id, hex("MD5", "LOGIN_SALT_PLACEHOLDER" + id));
                return reply.put("code", 200);
            case "MwGetSettings":
                return reply.put("code", 200);
            case "MwGetServerActualTime":
                if (accounts.containsKey(login)) sessions.put(deviceId, login);
                return reply.put("time", Epg.format(now));
            case "MwUnregisterDevice":
                sessions.remove(deviceId);
                return reply.put("code", 200);
            case "ChannelList":
                return reply.put("channels", page(channels(caller, request.getString("type")), request).get("items"));
            case "ActualEpg":
                JSONObject epg = new JSONObject();
                JSONArray ids = request.getJSONArray("channels");
                for (int i = 0; i < ids.length(); i++) {
                    List<Epg.Programme> list = Epg.programmes(tv(ids.getString(i)), now, now + 2 * Epg.DAY);
                    JSONArray actual = new JSONArray();
                    for (int j = 0; j < list.size() && j <= request.optInt("next"); j++) actual.put(Epg.actual(list.get(j)));
                    if (actual.length() > 0) epg.put(ids.getString(i), new JSONObject().put("epg", actual));
                }
                return reply.put("epg", epg);
            case "Epg":
                ids = request.getJSONArray("channels");
                for (int i = 0; i < ids.length(); i++) {
                    reply.put(ids.getString(i), Epg.list(Epg.programmes(tv(ids.getString(i)),
                            Epg.parse(request.getString("from")), Epg.parse(request.getString("to"))), now));
                }
                return reply;
            case "ChannelEpg":
            case "ArchiveChannelEpg":
                JSONObject channel = tv(request.getString("channel_id"));
                List<Epg.Programme> list = Epg.programmes(channel,
                        Epg.parse(request.getString("from")), Epg.parse(request.getString("to")));
                if (request.getString("function").equals("ArchiveChannelEpg")) {
                    list.removeIf(p -> !channel.optBoolean("archive") || p.stop > now);
                }
                return Epg.list(list, now);
            case "GetContentArchive":
                channel = tv(request.getString("channel_id"));
                long from = Epg.parse(request.getString("from")), to = Epg.parse(request.getString("to"));
                if (!channel.optBoolean("archive") || from >= to || to > now) {
                    return reply.put("code", 404).put("status", "Not in the archive");
                }
                // the recording starts 5 minutes before the programme (from_epg)
                long fromPlay = from - 300000;
                return reply.put("stream", base() + "/archive/" + channel.getString("id_content") + "/" + fromPlay / 1000 + "-" + to / 1000 + ".m3u8")
                        .put("from_play", Epg.format(fromPlay)).put("to_play", Epg.format(to)).put("from_epg", Epg.format(from));
            case "ArchiveBrowserGenres":
                return reply.put("genres", data.getJSONArray("genres"));
            case "ArchiveBrowserMain":
                return page(archive(request, now), request);
            case "ArchiveBrowserSeries":
                JSONObject series = series(request.getInt("series"));
                List<JSONObject> items = new ArrayList<>();
                JSONArray seasons = series.getJSONArray("seasons");
                for (int i = 0; i < seasons.length(); i++) items.add(Epg.seasonItem(series, seasons.getJSONObject(i)));
                return page(items, request);
            case "ArchiveBrowserSeason":
                series = series(request.getInt("series"));
                seasons = series.getJSONArray("seasons");
                items = new ArrayList<>();
                for (int i = 0; i < seasons.length(); i++) {
                    if (seasons.getJSONObject(i).getInt("season_number") != request.getInt("season")) continue;
                    JSONArray programmes = seasons.getJSONObject(i).getJSONArray("programmes");
                    for (int j = 0; j < programmes.length(); j++) {
                        JSONObject p = programmes.getJSONObject(j);
                        items.add(Epg.item(Epg.episode(p, tv(p.getString("channel_id_content")), now)));
                    }
                }
                return page(items, request);
            case "MwGetPingDevice":
                return reply.put("device_data", new JSONObject().put("stb_status", "OK")
                        .put("ping_code", String.format("%06d", Math.floorMod(deviceId.hashCode(), 1000000))));
            case "MwGetVoucher":
                return reply.put("stb_status", activateVoucher(request.optString("voucher")) ? "activated" : "not activated");
            case "MwGetAddons":
                JSONArray publicAddons = new JSONArray(), privateAddons = new JSONArray();
                JSONArray all = data.getJSONArray("addons");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject addon = all.getJSONObject(i);
                    boolean assigned = registered(caller).contains(addon.getString("id"));
                    if (!addon.has("pin")) publicAddons.put(addon(addon, assigned));
                    else if (assigned) privateAddons.put(addon(addon, true));
                }
                return reply.put("addons", new JSONObject().put("public", publicAddons).put("private", privateAddons));
            case "MwRegisterAddon":
                all = data.getJSONArray("addons");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject addon = all.getJSONObject(i);
                    boolean isPrivate = addon.has("pin");
                    if (request.has("id") ? !isPrivate && addon.getString("id").equals(request.getString("id"))
                            : isPrivate && addon.getString("pin").equals(request.optString("pin"))) {
                        registered(caller).add(addon.getString("id"));
                        JSONArray one = new JSONArray().put(addon(addon, true));
                        return reply.put("code", 200).put("data", new JSONObject()
                                .put("public", isPrivate ? new JSONArray() : one).put("private", isPrivate ? one : new JSONArray()));
                    }
                }
                return reply.put("code", 500).put("status", "Invalid add-on id");
            case "MwUnregisterAddon":
                registered(caller).remove(request.getString("id"));
                return reply.put("code", 200);
            case "MwGetMyAccountInfo":
                JSONObject account = accounts.get(caller);
                JSONObject accountData = account == null ? new JSONObject().put("anonymous", true)
                        : new JSONObject(account.getJSONObject("account_data").toString()).put("anonymous", false);
                return reply.put("data", new JSONArray().put(new JSONObject().put("account_data", accountData)
                        .put("packages", account == null ? new JSONArray() : account.getJSONArray("packages"))));
            case "MwSetFeedback":
                JSONObject feedback = request.optJSONObject("data");
                if (feedback == null || feedback.optString("email").isBlank() || feedback.optString("subject").isBlank()
                        || feedback.optString("message").isBlank()) {
                    return reply.put("code", 400).put("status", "E-mail, subject and message are required");
                }
                return reply.put("code", 200);
            case "MwGetMyDeviceList":
                JSONArray devices = new JSONArray();
                all = data.getJSONArray("devices");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject d = all.getJSONObject(i);
                    if (!request.has("device_type") || request.getString("device_type").equals(d.getString("device_type"))) devices.put(d);
                }
                return reply.put("device_data", new JSONObject().put("device_list", devices));
            case "MwSwitchChannel":
                return reply.put("device_data", new JSONObject().put("stb_status",
                        switchChannel(request.getString("id_content"), request.getString("switch_device_id"))));
            case "GetContentKey":
                String key = data.getJSONObject("keys").optString(URI.create(request.getString("id")).getPath(), null);
                return key == null ? reply.put("code", 404).put("status", "Unknown key") : reply.put("key", key);
            default:
                return reply.put("code", 500).put("status", "Unknown function");
        }
    }

    private Set<String> registered(String caller) {
        return addons.computeIfAbsent(caller, c -> ConcurrentHashMap.newKeySet());
    }

    // Channel of any kind by id_content, or null
    private JSONObject channel(String idContent) throws JSONException {
        JSONObject kinds = data.getJSONObject("channels");
        for (String kind : new String[]{"tv", "radio", "cam"}) {
            JSONArray list = kinds.getJSONArray(kind);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id_content").equals(idContent)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    // Channel to compute programmes of; one without a schedule has none
    private JSONObject tv(String idContent) throws JSONException {
        JSONObject channel = channel(idContent);
        return channel != null ? channel : new JSONObject();
    }

    private JSONObject series(int id) throws JSONException {
        JSONArray all = data.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        throw new JSONException("Unknown series " + id);
    }

    private List<JSONObject> channels(String caller, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (type.equals("own")) {
            JSONArray all = data.getJSONArray("addons");
            for (int i = 0; i < all.length(); i++) {
                JSONObject addon = all.getJSONObject(i);
                if (!registered(caller).contains(addon.getString("id"))) continue;
                JSONArray sources = addon.getJSONArray("sources");
                for (int j = 0; j < sources.length(); j++) {
                    JSONObject source = sources.getJSONObject(j);
                    String id = addon.getString("id") + "_" + source.getInt("id");
                    list.add(new JSONObject().put("id", id).put("id_content", id).put("name", source.getString("title"))
                            .put("logo", "").put("archive", false).put("adult", false).put("description", addon.getString("description"))
                            .put("stream", new JSONArray().put(new JSONObject().put("url", url(source.getString("playlist")))
                                    .put("type_id", source.getInt("type_id")).put("quality_human", "")))
                            .put("addonId", addon.getString("id")).put("addonName", addon.getString("name"))
                            .put("addonDescription", addon.getString("description")).put("addonCreated", addon.getString("created")));
                }
            }
            return list;
        }
        JSONArray all = data.getJSONObject("channels").optJSONArray(type);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject channel = new JSONObject(all.getJSONObject(i).toString());
            channel.remove("schedule");
            JSONArray streams = channel.getJSONArray("stream");
            for (int j = 0; j < streams.length(); j++) {
                JSONObject stream = streams.getJSONObject(j);
                stream.put("url", url((String) stream.remove("playlist")));
            }
            list.add(channel);
        }
        return list;
    }

    private String url(String playlist) {
        return base() + "/hls/" + playlist + ".m3u8";
    }

    private JSONObject addon(JSONObject addon, boolean assigned) throws JSONException {
        JSONArray sources = new JSONArray();
        JSONArray all = addon.getJSONArray("sources");
        for (int i = 0; i < all.length(); i++) {
            JSONObject source = all.getJSONObject(i);
            sources.put(new JSONObject().put("id", source.getInt("id")).put("title", source.getString("title"))
                    .put("type", source.getString("type")).put("type_id", source.getInt("type_id"))
                    .put("url", url(source.getString("playlist"))));
        }
        return new JSONObject().put("id", addon.getString("id")).put("name", addon.getString("name"))
                .put("description", addon.getString("description")).put("assigned", assigned ? 1 : 0).put("sources", sources);
    }

    // Series of the genre, then the past week's programmes of the asked archive channels, oldest first
    private List<JSONObject> archive(JSONObject request, long now) throws JSONException {
        String genre = null;
        JSONArray genres = data.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            if (request.has("genre") && genres.getJSONObject(i).getInt("id") == request.getInt("genre")) {
                genre = genres.getJSONObject(i).getString("name");
            }
        }
        String search = request.optString("search_fulltext").toLowerCase();
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = data.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            JSONObject series = all.getJSONObject(i);
            if ((!request.has("genre") || series.getInt("genre") == request.getInt("genre"))
                    && series.getString("title").toLowerCase().contains(search)) {
                items.add(Epg.seriesItem(series));
            }
        }
        List<Epg.Programme> programmes = new ArrayList<>();
        JSONArray ids = request.optJSONArray("channels");
        JSONArray tv = data.getJSONObject("channels").getJSONArray("tv");
        for (int i = 0; i < tv.length(); i++) {
            JSONObject channel = tv.getJSONObject(i);
            if (!channel.optBoolean("archive") || ids != null && !contains(ids, channel.getString("id_content"))) continue;
            for (Epg.Programme p : Epg.programmes(channel, Epg.midnight(now, -7), now)) {
                String text = (p.entry.optString("title") + " " + p.entry.optString("description")).toLowerCase();
                if (p.stop <= now && (!request.has("genre") || genre != null && p.hasGenre(genre)) && text.contains(search)) {
                    programmes.add(p);
                }
            }
        }
        programmes.sort((a, b) -> Long.compare(a.start, b.start));
        for (Epg.Programme p : programmes) items.add(Epg.item(p));
        return items;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private JSONObject page(List<JSONObject> items, JSONObject request) throws JSONException {
        int offset = Math.min(request.optInt("offset"), items.size());
        int limit = request.has("limit") ? request.getInt("limit") : items.size();
        return new JSONObject().put("total_count", items.size())
                .put("items", new JSONArray(items.subList(offset, Math.min(items.size(), offset + limit))));
    }

    private String switchChannel(String idContent, String deviceId) throws JSONException {
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.getString("device_id").equals(deviceId)) continue;
            JSONObject channel = channel(idContent);
            if (!device.getBoolean("remote_access")) return "Remote access is not allowed on " + device.getString("alias");
            if (channel == null) return "Unknown channel";
            return channel.getString("name") + " switched to " + device.getString("alias");
        }
        return "Unknown device";
    }
}
