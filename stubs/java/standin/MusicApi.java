package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the music service's web API: an HTTP server on loopback at http://localhost:18473
 * (the app's "deezer_api_url" setting) answering every request that DeezerRequests and the SDK
 * stand-in (com.deezer.sdk) make, from the catalogue data file stubs/music-catalogue.json.
 * Sign-in (oauth/access_token) gives a token for a catalogue user; user/me and the user's lists
 * answer for that token's user. Lists are paged (index, page_size) with total and next; search
 * matches every word of q in titles and names; tracks POSTed to a playlist are kept in memory;
 * pictures are solid-colour PNGs served under /picture/.
 */
public class MusicApi {
    public static final int PORT = 18473;
    public static final String URL = "http://localhost:" + PORT;
    private static final String CATALOGUE = "stubs/music-catalogue.json";

    private static HttpServer s_server;
    private static JsonObject s_catalogue;
    private static final Map<String, Map<Long, JsonObject>> s_byId = new HashMap<>();
    private static final Map<Long, JsonObject> s_trackAlbum = new HashMap<>();
    private static final Map<Long, JsonArray> s_track = new HashMap<>();
    private static final Map<String, JsonObject> s_tokens = new HashMap<>();

    /** Starts the server once per JVM (a taken port: already started by another class loader). */
    public static synchronized void start() throws IOException {
        if (s_server != null)
            return;
        catalogue();
        try {
            s_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        s_server.createContext("/", MusicApi::handle);
        s_server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MusicApi");
            thread.setDaemon(true);
            return thread;
        }));
        s_server.start();
    }

    /** The catalogue as read from its data file (with the playlists' tracks added since). */
    public static synchronized JsonObject catalogue() throws IOException {
        if (s_catalogue == null) {
            try (Reader reader = new FileReader(CATALOGUE, StandardCharsets.UTF_8)) {
                s_catalogue = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (String kind : new String[] {"users", "artists", "albums", "playlists", "folders", "radios"}) {
                Map<Long, JsonObject> byId = new LinkedHashMap<>();
                for (JsonElement item : s_catalogue.getAsJsonArray(kind))
                    byId.put(item.getAsJsonObject().get("id").getAsLong(), item.getAsJsonObject());
                s_byId.put(kind, byId);
            }
            for (JsonObject album : s_byId.get("albums").values())
                for (JsonElement track : album.getAsJsonArray("tracks")) {
                    s_track.put(track.getAsJsonArray().get(0).getAsLong(), track.getAsJsonArray());
                    s_trackAlbum.put(track.getAsJsonArray().get(0).getAsLong(), album);
                }
        }
        return s_catalogue;
    }

    /** A catalogue track as the API shows it (with its artist and album), or null. */
    public static synchronized JsonObject track(long id) throws IOException {
        catalogue();
        return s_track.containsKey(id) ? track(id, true) : null;
    }

    /** A catalogue user as user/me shows it, or null. */
    public static synchronized JsonObject user(long id) throws IOException {
        catalogue();
        JsonObject user = s_byId.get("users").get(id);
        return user == null ? null : user(user);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()))
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body;
        String type = "application/json";
        if (path.startsWith("picture/")) {
            body = picture(path, "small".equals(params.get("size")) ? 56 : 400);
            type = "image/png";
        } else {
            synchronized (MusicApi.class) {
                JsonElement answer;
                try {
                    answer = answer(exchange.getRequestMethod(), path, path.split("/"), params);
                } catch (RuntimeException e) {
                    answer = error("DataException", "no data", 800);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonElement answer(String method, String path, String[] parts, Map<String, String> params) {
        if (path.equals("oauth/access_token")) {
            for (JsonObject user : s_byId.get("users").values())
                if (user.get("name").getAsString().equalsIgnoreCase(params.getOrDefault("login", "").trim())) {
                    String token = UUID.randomUUID().toString();
                    s_tokens.put(token, user);
                    JsonObject session = new JsonObject();
                    session.addProperty("access_token", token);
                    session.addProperty("expires", params.getOrDefault("perms", "").contains("offline_access") ? 0 : 3600);
                    return session;
                }
            return error("OAuthException", "Unknown user", 4);
        }
        JsonObject me = s_tokens.get(params.get("access_token"));
        if (me == null)
            return error("OAuthException", "Invalid OAuth access token.", 300);
        List<JsonElement> list = new ArrayList<>();
        String query = params.getOrDefault("q", "").toLowerCase();
        StringBuilder route = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++)
            route.append('/').append(parts[i].matches("\\d+|me") ? "*" : parts[i]);
        switch (route.toString()) {
            case "user/*":
                return user(parts[1].equals("me") ? me : get("users", parts[1]));
            case "user/*/playlists":
            case "user/*/folders":
            case "user/*/albums":
            case "user/*/artists":
            case "user/*/personal_songs":
            case "user/*/history":
            case "user/*/radios":
                for (JsonElement id : (parts[1].equals("me") ? me : get("users", parts[1])).getAsJsonArray(parts[2]))
                    list.add(parts[2].equals("personal_songs") || parts[2].equals("history") ? track(id.getAsLong(), true)
                            : item(parts[2], id.getAsLong()));
                return page(list, path, params);
            case "search":
                for (long id : s_track.keySet())
                    if (matches(query, trackText(id)))
                        list.add(track(id, true));
                return page(list, path, params);
            case "search/album":
                for (JsonObject album : s_byId.get("albums").values())
                    if (matches(query, album.get("title").getAsString() + " " + artistOf(album).get("name").getAsString()))
                        list.add(album(album, false));
                return page(list, path, params);
            case "search/artist":
                for (JsonObject artist : s_byId.get("artists").values())
                    if (matches(query, artist.get("name").getAsString()))
                        list.add(artist(artist));
                return page(list, path, params);
            case "artist/*":
                return artist(get("artists", parts[1]));
            case "artist/*/top":
            case "artist/*/albums":
                for (JsonObject album : s_byId.get("albums").values())
                    if (album.get("artist").getAsString().equals(get("artists", parts[1]).get("id").getAsString())) {
                        if (parts[2].equals("albums"))
                            list.add(album(album, false));
                        else
                            for (JsonElement track : album.getAsJsonArray("tracks"))
                                list.add(track(track.getAsJsonArray().get(0).getAsLong(), true));
                    }
                return page(parts[2].equals("top") ? list.subList(0, Math.min(5, list.size())) : list, path, params);
            case "artist/*/related":
                for (JsonElement id : get("artists", parts[1]).getAsJsonArray("related"))
                    list.add(artist(get("artists", id.getAsString())));
                return page(list, path, params);
            case "artist/*/radio":
                JsonObject radio = new JsonObject();
                radio.addProperty("id", get("artists", parts[1]).get("id").getAsLong());
                radio.addProperty("title", get("artists", parts[1]).get("name").getAsString());
                radio.addProperty("picture", picture("artist", parts[1]));
                radio.addProperty("type", "radio");
                return radio;
            case "album/*":
                return album(get("albums", parts[1]), true);
            case "track/*":
                if (!s_track.containsKey(Long.parseLong(parts[1])))
                    throw new IllegalArgumentException(path);
                return track(Long.parseLong(parts[1]), true);
            case "playlist/*":
                return playlist(get("playlists", parts[1]), true);
            case "playlist/*/tracks":
                if (method.equals("POST"))
                    return addTracks(get("playlists", parts[1]), params.getOrDefault("songs", ""));
                for (JsonElement id : get("playlists", parts[1]).getAsJsonArray("tracks"))
                    list.add(track(id.getAsLong(), true));
                return page(list, path, params);
            case "folder/*/items":
                JsonObject folder = get("folders", parts[1]);
                for (JsonElement id : folder.getAsJsonArray("playlists"))
                    list.add(playlist(get("playlists", id.getAsString()), false));
                for (JsonElement id : folder.getAsJsonArray("albums"))
                    list.add(album(get("albums", id.getAsString()), false));
                return page(list, path, params);
            case "radio":
            case "radio/lists":
                for (long id : s_byId.get("radios").keySet())
                    list.add(item("radios", id));
                return page(list, path, params);
            case "radio/*":
                return item("radios", Long.parseLong(parts[1]));
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private static JsonElement addTracks(JsonObject playlist, String songs) {
        JsonArray tracks = playlist.getAsJsonArray("tracks");
        List<Long> added = new ArrayList<>();
        for (String song : songs.split(",")) {
            long id = Long.parseLong(song.trim());
            if (!s_track.containsKey(id))
                throw new IllegalArgumentException(song);
            if (tracks.contains(new JsonPrimitive(id)) || added.contains(id))
                return error("DataException", "This track already exists in the playlist", 801);
            added.add(id);
        }
        for (long id : added)
            tracks.add(id);
        return new JsonPrimitive(true);
    }

    private static JsonObject get(String kind, String id) {
        JsonObject item = s_byId.get(kind).get(Long.parseLong(id));
        if (item == null)
            throw new IllegalArgumentException(kind + " " + id);
        return item;
    }

    private static JsonObject item(String kind, long id) {
        JsonObject item = get(kind, Long.toString(id));
        switch (kind) {
            case "playlists": return playlist(item, false);
            case "albums": return album(item, false);
            case "artists": return artist(item);
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", item.get("title").getAsString());
        if (kind.equals("radios"))
            json.addProperty("picture", picture("radio", Long.toString(id)));
        json.addProperty("type", kind.substring(0, kind.length() - 1));
        return json;
    }

    private static JsonObject user(JsonObject user) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "name", "firstname", "lastname"})
            json.add(field, user.get(field));
        json.addProperty("picture", picture("user", user.get("id").getAsString()));
        json.addProperty("type", "user");
        return json;
    }

    private static JsonObject artistOf(JsonObject album) {
        return get("artists", album.get("artist").getAsString());
    }

    private static JsonObject artist(JsonObject artist) {
        JsonObject json = new JsonObject();
        json.add("id", artist.get("id"));
        json.add("name", artist.get("name"));
        json.addProperty("picture", picture("artist", artist.get("id").getAsString()));
        int albums = 0;
        for (JsonObject album : s_byId.get("albums").values())
            if (album.get("artist").equals(artist.get("id")))
                albums++;
        json.addProperty("nb_album", albums);
        json.addProperty("type", "artist");
        return json;
    }

    private static JsonObject album(JsonObject album, boolean withTracks) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "title", "label", "genre_id", "release_date"})
            json.add(field, album.get(field));
        json.addProperty("cover", picture("album", album.get("id").getAsString()));
        JsonArray tracks = new JsonArray();
        int duration = 0;
        for (JsonElement track : album.getAsJsonArray("tracks")) {
            tracks.add(track(track.getAsJsonArray().get(0).getAsLong(), false));
            duration += track.getAsJsonArray().get(2).getAsInt();
        }
        json.addProperty("nb_tracks", tracks.size());
        json.addProperty("duration", duration);
        json.add("artist", artist(artistOf(album)));
        json.addProperty("type", "album");
        if (withTracks) {
            JsonObject data = new JsonObject();
            data.add("data", tracks);
            json.add("tracks", data);
        }
        return json;
    }

    private static JsonObject track(long id, boolean withAlbum) {
        JsonArray track = s_track.get(id);
        JsonObject album = s_trackAlbum.get(id);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.add("title", track.get(1));
        json.add("duration", track.get(2));
        json.addProperty("track_position", album.getAsJsonArray("tracks").asList().indexOf(track) + 1);
        json.addProperty("disk_number", 1);
        json.add("release_date", album.get("release_date"));
        json.add("artist", artist(artistOf(album)));
        if (withAlbum) {
            JsonObject albumJson = new JsonObject();
            albumJson.add("id", album.get("id"));
            albumJson.add("title", album.get("title"));
            albumJson.addProperty("cover", picture("album", album.get("id").getAsString()));
            albumJson.add("release_date", album.get("release_date"));
            albumJson.addProperty("type", "album");
            json.add("album", albumJson);
        }
        json.addProperty("type", "track");
        return json;
    }

    private static JsonObject playlist(JsonObject playlist, boolean withTracks) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "title", "collaborative", "is_loved_track"})
            json.add(field, playlist.get(field));
        json.addProperty("picture", picture("playlist", playlist.get("id").getAsString()));
        JsonArray tracks = new JsonArray();
        int duration = 0;
        for (JsonElement id : playlist.getAsJsonArray("tracks")) {
            tracks.add(track(id.getAsLong(), true));
            duration += s_track.get(id.getAsLong()).get(2).getAsInt();
        }
        json.addProperty("nb_tracks", tracks.size());
        json.addProperty("duration", duration);
        JsonObject creator = s_byId.get("users").get(playlist.get("creator").getAsLong());
        json.add("creator", user(creator));
        json.addProperty("type", "playlist");
        if (withTracks) {
            JsonObject data = new JsonObject();
            data.add("data", tracks);
            json.add("tracks", data);
        }
        return json;
    }

    private static String trackText(long id) {
        return s_track.get(id).get(1).getAsString() + " " + artistOf(s_trackAlbum.get(id)).get("name").getAsString()
                + " " + s_trackAlbum.get(id).get("title").getAsString();
    }

    /** Every word of the query appears in the text, ignoring case. */
    private static boolean matches(String query, String text) {
        for (String word : query.trim().split("\\s+"))
            if (!text.toLowerCase().contains(word))
                return false;
        return !query.trim().isEmpty();
    }

    /** One page of the list: data from index (page_size long), total, and next while more remain. */
    private static JsonObject page(List<JsonElement> list, String path, Map<String, String> params) {
        int index = Integer.parseInt(params.getOrDefault("index", "0"));
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : s_catalogue.get("page_size").getAsInt();
        JsonArray data = new JsonArray();
        for (JsonElement item : list.subList(Math.min(index, list.size()), Math.min(index + limit, list.size())))
            data.add(item);
        JsonObject json = new JsonObject();
        json.add("data", data);
        json.addProperty("total", list.size());
        if (index + limit < list.size())
            json.addProperty("next", URL + "/" + path + "?" + (params.containsKey("q") ? "q=" + URLEncoder.encode(params.get("q"), StandardCharsets.UTF_8) + "&" : "") + "index=" + (index + limit));
        return json;
    }

    private static JsonObject error(String type, String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static String picture(String kind, String id) {
        return URL + "/picture/" + kind + "/" + id;
    }

    /** A solid-colour square, its hue drawn from the picture's path, so pictures tell items apart. */
    private static byte[] picture(String path, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
