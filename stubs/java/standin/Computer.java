/*
 * Stand-in for the computer: the desktop side (the player's browser extension) that the phone pairs
 * with and drives. It shows its pairing QR code (Base64 of a Qrcode.WRClientQRCode), is registered
 * with the relay stand-in (standin.RelayServer) under its id and server key, receives the phone's
 * Remote messages through the relay, answers each keyword and pushes its player state after each
 * change; while its browser is closed, it refuses to launch the player. Its player plays tracks of
 * the music catalogue (stubs/music-catalogue.json, the data of standin.MusicApi) for the account
 * signed in on it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.melritia.Hermes.proto.HermesProtocol.HClientType;
import com.melritia.Hermes.proto.HermesProtocol.HGenericMsg;
import com.melritia.remoteextension.proto.Qrcode;
import com.melritia.remoteextension.proto.Remote;
import com.melritia.remoteextension.proto.Remote.RKeywords;
import com.melritia.remoteextension.proto.Remote.RPlayerItem;
import com.melritia.remoteextension.proto.Remote.RPlayerItemType;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Computer {
    /** Tracks per queue page */
    public static final int QUEUE_PAGE = 10;

    /** The text on the screen in front of the phone's camera (read by the camera stand-in) */
    public static volatile String s_screen;

    private static final SecureRandom s_random = new SecureRandom();
    private static JsonObject s_catalogue;

    private final String m_clientId;
    private final byte[] m_deviceKey = new byte[16];
    private final byte[] m_iv = new byte[16];
    private final byte[] m_serverKey = new byte[16];
    private final int m_deviceMagic;
    private final int m_serverMagic;
    /** Registration id of the phone that last wrote, where replies and state go */
    private String m_deviceId;
    private final ExecutorService m_inbox = Executors.newSingleThreadExecutor();

    // The player
    private int m_status = Remote.RPlayerStatus.RPlayerPaused.getNumber();
    private int m_playerType = Remote.RPlayerType.RPlayerTypeNormal.getNumber();
    private final ArrayList<Integer> m_queue = new ArrayList<Integer>();
    private int m_current = -1;
    private int m_position;
    private long m_positionTime;
    private int m_volume = 50;
    private boolean m_shuffle;
    private int m_repeat;
    private boolean m_lyricsShown;
    private JsonObject m_user;
    /** False while the computer's browser is closed: the player can't be launched */
    public volatile boolean m_browserOpen = true;
    /** False while the computer hangs: it takes the phone's messages and answers none */
    public volatile boolean m_answering = true;
    /** The Remote actions received, in order */
    public final List<Integer> m_actions = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * A computer with new keys, signed in as the catalogue's user userName, with that user's
     * history in its queue, registered with the relay stand-in.
     */
    public Computer(String userName) {
        m_clientId = "computer-" + Long.toHexString(s_random.nextLong() & Long.MAX_VALUE);
        s_random.nextBytes(m_deviceKey);
        s_random.nextBytes(m_iv);
        s_random.nextBytes(m_serverKey);
        m_deviceMagic = s_random.nextInt(Integer.MAX_VALUE - 1) + 1;
        m_serverMagic = s_random.nextInt(Integer.MAX_VALUE - 1) + 1;
        signIn(userName);
        for (JsonElement id : m_user.getAsJsonArray("history")) {
            m_queue.add(id.getAsInt());
        }
        m_current = m_queue.isEmpty() ? -1 : 0;
        RelayServer.start();
        RelayServer.registerComputer(m_clientId, m_serverKey, m_iv, m_serverMagic, null, new RelayServer.ComputerSide() {
            @Override
            public boolean onDeviceMessage(String deviceId, byte[] msg) {
                receive(deviceId, msg);
                return true;
            }
        });
    }

    public String getClientId() {
        return m_clientId;
    }

    /** Base64 of the pairing code; the name is left empty so that the phone names the computer */
    public String qrCode() {
        return Base64.getEncoder().encodeToString(Qrcode.WRClientQRCode.newBuilder()
                .setClientId(m_clientId)
                .setDeviceEncryptionKey(ByteString.copyFrom(m_deviceKey))
                .setIv(ByteString.copyFrom(m_iv))
                .setDeviceMagic(m_deviceMagic)
                .setServerEncryptionKey(ByteString.copyFrom(m_serverKey))
                .setServerMagic(m_serverMagic)
                .setBrowser(Qrcode.WRBrowser.Chrome.getNumber())
                .build().toByteArray());
    }

    /** Puts this computer's QR code on the screen the phone's camera looks at */
    public void showQrCode() {
        s_screen = qrCode();
    }

    /** Signs the player in as the catalogue's user userName */
    public synchronized void signIn(String userName) {
        for (JsonElement user : catalogue().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("name").getAsString().equals(userName)) {
                m_user = user.getAsJsonObject();
            }
        }
    }

    /** The state the computer sends to the phone */
    public synchronized Remote.RGetStateReply state() {
        Remote.RGetStateReply.Builder state = Remote.RGetStateReply.newBuilder()
                .setStatus(m_status)
                .setPlayerType(m_playerType)
                .setVolume(m_volume)
                .setRepeat(m_repeat)
                .setShuffle(m_shuffle)
                .setPosition(position());
        boolean hasTrack = m_status != Remote.RPlayerStatus.RPlayerNotLaunched.getNumber() && m_current >= 0;
        boolean normal = m_playerType == Remote.RPlayerType.RPlayerTypeNormal.getNumber();
        if (hasTrack) {
            JsonObject track = track(m_queue.get(m_current));
            JsonObject album = album(track.get("album").getAsInt());
            state.setCurrentTrack(item(RPlayerItemType.RPlayerItemTrack, track.get("id"), track.get("title")))
                 .setCurrentAlbum(item(RPlayerItemType.RPlayerItemAlbum, album.get("id"), album.get("title")))
                 .addCurrentArtist(artistItem(album.get("artist").getAsInt()))
                 .setCoverId(MusicApi.URL + "/picture/album/" + album.get("id").getAsString())
                 .setLength(track.get("duration").getAsInt());
        }
        return state.setNextEnabled(hasTrack && (m_current < m_queue.size() - 1 || m_repeat == 1))
                    .setPrevEnabled(hasTrack && (m_current > 0 || m_repeat == 1))
                    .setLikeEnabled(hasTrack && !isLoved(m_queue.get(m_current)))
                    .setDislikeEnabled(hasTrack)
                    .setLyricsEnabled(hasTrack)
                    .setShuffleEnabled(hasTrack && normal)
                    .setRepeatEnabled(hasTrack && normal)
                    .build();
    }

    /** The queued track ids */
    public synchronized List<Integer> queue() {
        return new ArrayList<Integer>(m_queue);
    }

    public synchronized boolean lyricsShown() {
        return m_lyricsShown;
    }

    /** A message of the phone (a serialized HGenericMsg) handed on by the relay */
    private void receive(final String deviceId, final byte[] genericMsg) {
        m_inbox.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HGenericMsg msg = HGenericMsg.parseFrom(genericMsg);
                    if (!m_answering || (msg.hasData() && msg.getMagic() != m_deviceMagic)) {
                        return;
                    }
                    byte[] data = msg.hasData() ? aes(Cipher.DECRYPT_MODE, msg.getData().toByteArray()) : new byte[0];
                    synchronized (Computer.this) {
                        m_deviceId = deviceId;
                        handle(msg.getKeyword(), data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handle(int keyword, byte[] data) throws Exception {
        RKeywords k = RKeywords.forNumber(keyword);
        if (k == null) {
            return;
        }
        switch (k) {
            case RemoteConnectMsg:
                send(RKeywords.RemoteConnectReply, Remote.RConnectReply.newBuilder().setClientId(m_clientId).build());
                return;
            case RemoteGetStateMsg:
                send(RKeywords.RemoteGetStateReply, state());
                return;
            case RemoteActionMsg: {
                Remote.RActionMsg action = Remote.RActionMsg.parseFrom(data);
                m_actions.add(action.getAction());
                boolean refused = !m_browserOpen && action.getAction() == Remote.RActionType.RActionLaunch.getNumber();
                if (!refused) {
                    act(Remote.RActionType.forNumber(action.getAction()));
                }
                send(RKeywords.RemoteActionReply, Remote.RActionReply.newBuilder()
                        .setSequenceNumber(action.getSequenceNumber())
                        .setActionStatus((refused ? Remote.RActionStatus.RStatusBrowserClosed : Remote.RActionStatus.RStatusOk).getNumber()).build());
                break;
            }
            case RemoteGetQueueMsg: {
                int index = Remote.RGetQueueMsg.parseFrom(data).getIndex();
                Remote.RGetQueueReply.Builder reply = Remote.RGetQueueReply.newBuilder()
                        .setIndex(index).setTotalSize(m_queue.size());
                for (int i = index; i < m_queue.size() && i < index + QUEUE_PAGE; i++) {
                    reply.addTracks(trackDetails(m_queue.get(i)));
                }
                send(RKeywords.RemoteGetQueueReply, reply.build());
                return;
            }
            case RemoteQueueItemMsg: {
                Remote.RQueueItemMsg msg = Remote.RQueueItemMsg.parseFrom(data);
                List<Integer> tracks = tracksOf(msg.getItem());
                int at = msg.getLast() || m_current < 0 ? m_queue.size() : m_current + 1;
                m_queue.addAll(at, tracks);
                if (m_current < 0 && !m_queue.isEmpty()) {
                    m_current = 0;
                }
                send(RKeywords.RemoteQueueItemReply, Remote.RQueueItemReply.newBuilder().setQueued(!tracks.isEmpty()).build());
                send(RKeywords.RemoteQueueUpdatedMsg, null);
                break;
            }
            case RemoteQueueMoveItemMsg: {
                Remote.RQueueMoveItemMsg msg = Remote.RQueueMoveItemMsg.parseFrom(data);
                moveQueueItem(msg.getPos(), msg.getNewPos());
                send(RKeywords.RemoteQueueUpdatedMsg, null);
                break;
            }
            case RemoteClearQueueMsg:
                // The playing track stays
                Integer playing = m_current >= 0 ? m_queue.get(m_current) : null;
                m_queue.clear();
                if (playing != null) {
                    m_queue.add(playing);
                }
                m_current = m_queue.isEmpty() ? -1 : 0;
                send(RKeywords.RemoteQueueUpdatedMsg, null);
                break;
            case RemoteSetVolumeMsg:
                m_volume = Math.max(0, Math.min(100, Remote.RSetVolumeMsg.parseFrom(data).getVolume()));
                break;
            case RemoteSetTrackPosMsg:
                seek(Remote.RSetTrackPosMsg.parseFrom(data).getPosition());
                break;
            case RemotePlayItemMsg: {
                Remote.RPlayItemMsg msg = Remote.RPlayItemMsg.parseFrom(data);
                List<Integer> items = tracksOf(msg.getItem());
                int index = 0;
                if (msg.hasContextualItem() && items.size() == 1) {
                    // Picked in a list (the queue too): the whole list plays from that track
                    List<Integer> context = tracksOf(msg.getContextualItem());
                    if (context.contains(items.get(0))) {
                        index = msg.getIndex() < context.size() && context.get(msg.getIndex()).equals(items.get(0)) ?
                                msg.getIndex() : context.indexOf(items.get(0));
                        items = context;
                    }
                }
                play(items, index, Remote.RPlayerType.RPlayerTypeNormal.getNumber());
                send(RKeywords.RemoteQueueUpdatedMsg, null);
                break;
            }
            case RemotePlayItemRadioMsg:
                play(radioOf(Remote.RPlayItemRadioMsg.parseFrom(data).getItem()), 0,
                     Remote.RPlayerType.RPlayerTypeRadio.getNumber());
                send(RKeywords.RemoteQueueUpdatedMsg, null);
                break;
            case RemoteUserInfoMsg:
                send(RKeywords.RemoteUserInfoReply, Remote.RUserInfoReply.newBuilder()
                        .setUserId(m_user.get("id").getAsString())
                        .setFirstName(m_user.get("firstname").getAsString())
                        .setLastName(m_user.get("lastname").getAsString())
                        .setPictureUrl(MusicApi.URL + "/picture/user/" + m_user.get("id").getAsString())
                        .build());
                return;
            default:
                return;
        }
        // Every change is pushed
        send(RKeywords.RemoteGetStateReply, state());
    }

    private void act(Remote.RActionType action) {
        if (action == null) {
            return;
        }
        switch (action) {
            case RActionLaunch:
                if (m_status == Remote.RPlayerStatus.RPlayerNotLaunched.getNumber()) {
                    m_status = Remote.RPlayerStatus.RPlayerPaused.getNumber();
                }
                break;
            case RActionClose:
                m_position = position();
                m_status = Remote.RPlayerStatus.RPlayerNotLaunched.getNumber();
                break;
            case RActionPlay:
                if (m_current < 0 && !m_queue.isEmpty()) {
                    m_current = 0;
                }
                m_positionTime = System.currentTimeMillis();
                m_status = Remote.RPlayerStatus.RPlayerPlaying.getNumber();
                break;
            case RActionPause:
                m_position = position();
                m_status = Remote.RPlayerStatus.RPlayerPaused.getNumber();
                break;
            case RActionNext:
            case RActionDislike:
                if (m_shuffle && m_queue.size() > 1) {
                    goTo((m_current + 1 + s_random.nextInt(m_queue.size() - 1)) % m_queue.size());
                } else if (m_current < m_queue.size() - 1) {
                    goTo(m_current + 1);
                } else if (m_repeat == 1 && !m_queue.isEmpty()) {
                    goTo(0);
                }
                break;
            case RActionPrev:
                if (m_current > 0) {
                    goTo(m_current - 1);
                } else if (m_repeat == 1 && !m_queue.isEmpty()) {
                    goTo(m_queue.size() - 1);
                }
                break;
            case RActionShuffle:
                m_shuffle = !m_shuffle;
                break;
            case RActionRepeat:
                m_repeat = (m_repeat + 1) % 3;
                break;
            case RActionVolumeUp:
                m_volume = Math.min(100, m_volume + 10);
                break;
            case RActionVolumeDown:
                m_volume = Math.max(0, m_volume - 10);
                break;
            case RActionLike:
                if (m_current >= 0 && !isLoved(m_queue.get(m_current))) {
                    lovedTracks().add(m_queue.get(m_current));
                }
                break;
            case RActionFlow: {
                // The account's mix: its loved tracks and history, shuffled
                ArrayList<Integer> flow = new ArrayList<Integer>();
                for (JsonElement id : lovedTracks()) {
                    flow.add(id.getAsInt());
                }
                for (JsonElement id : m_user.getAsJsonArray("history")) {
                    if (!flow.contains(id.getAsInt())) {
                        flow.add(id.getAsInt());
                    }
                }
                Collections.shuffle(flow, s_random);
                play(flow, 0, Remote.RPlayerType.RPlayerTypeSmartRadio.getNumber());
                break;
            }
            case RActionLyrics:
                m_lyricsShown = !m_lyricsShown;
                break;
        }
    }

    private void play(List<Integer> tracks, int index, int playerType) {
        if (tracks.isEmpty()) {
            return;
        }
        m_queue.clear();
        m_queue.addAll(tracks);
        m_playerType = playerType;
        goTo(index);
        m_positionTime = System.currentTimeMillis();
        m_status = Remote.RPlayerStatus.RPlayerPlaying.getNumber();
    }

    private void goTo(int index) {
        m_current = index;
        seek(0);
    }

    private void seek(int position) {
        m_position = position;
        m_positionTime = System.currentTimeMillis();
    }

    /** Seconds into the current track */
    private int position() {
        if (m_current < 0) {
            return 0;
        }
        int position = m_position;
        if (m_status == Remote.RPlayerStatus.RPlayerPlaying.getNumber()) {
            position += (int) ((System.currentTimeMillis() - m_positionTime) / 1000);
        }
        return Math.min(position, track(m_queue.get(m_current)).get("duration").getAsInt());
    }

    /** pos == newPos removes the item at pos; the playing track stays current */
    private void moveQueueItem(int pos, int newPos) {
        if (pos < 0 || pos >= m_queue.size()) {
            return;
        }
        Integer moved = m_queue.remove(pos);
        if (pos == newPos) {
            if (pos < m_current || m_current >= m_queue.size()) {
                m_current--;
            }
            if (pos == m_current + 1 || m_queue.isEmpty()) {
                seek(0);
            }
            return;
        }
        m_queue.add(Math.min(newPos, m_queue.size()), moved);
        if (pos == m_current) {
            m_current = newPos;
        } else if (pos < m_current && newPos >= m_current) {
            m_current--;
        } else if (pos > m_current && newPos <= m_current) {
            m_current++;
        }
    }

    /** The tracks an item of the phone stands for */
    private List<Integer> tracksOf(RPlayerItem item) {
        ArrayList<Integer> tracks = new ArrayList<Integer>();
        RPlayerItemType type = RPlayerItemType.forNumber(item.getItemType());
        if (type == null) {
            return tracks;
        }
        switch (type) {
            case RPlayerItemTrack:
                if (find("albums", "tracks", item.getId()) != null) {
                    tracks.add(Integer.parseInt(item.getId()));
                }
                break;
            case RPlayerItemAlbum:
                addAlbum(tracks, find("albums", null, item.getId()));
                break;
            case RPlayerItemArtist:
                for (JsonElement album : catalogue().getAsJsonArray("albums")) {
                    if (album.getAsJsonObject().get("artist").getAsString().equals(item.getId())) {
                        addAlbum(tracks, album.getAsJsonObject());
                    }
                }
                break;
            case RPlayerItemPlaylist:
                addIds(tracks, find("playlists", null, item.getId()), "tracks");
                break;
            case RPlayerItemLovedTracks:
            case RPlayerItemUserTracks:
                // the signed-in account's
                addIds(tracks, lovedPlaylist(), "tracks");
                break;
            case RPlayerItemFolder: {
                JsonObject folder = find("folders", null, item.getId());
                if (folder != null) {
                    for (JsonElement id : folder.getAsJsonArray("playlists")) {
                        addIds(tracks, find("playlists", null, id.getAsString()), "tracks");
                    }
                    for (JsonElement id : folder.getAsJsonArray("albums")) {
                        addAlbum(tracks, find("albums", null, id.getAsString()));
                    }
                }
                break;
            }
            case RPlayerItemQueue:
                tracks.addAll(m_queue);
                break;
            case RPlayerItemHistory:
                addIds(tracks, m_user, "history");
                break;
            case RPlayerItemPersonal:
                addIds(tracks, m_user, "personal_songs");
                break;
            case RPlayerItemRadio:
                tracks.addAll(radioOf(item));
                break;
            case RPlayerItemSearch:
                for (JsonElement album : catalogue().getAsJsonArray("albums")) {
                    for (JsonElement track : album.getAsJsonObject().getAsJsonArray("tracks")) {
                        if (track.getAsJsonArray().get(1).getAsString().toLowerCase().contains(item.getName().toLowerCase())) {
                            tracks.add(track.getAsJsonArray().get(0).getAsInt());
                        }
                    }
                }
                break;
        }
        return tracks;
    }

    /**
     * A radio: a catalogue radio plays the whole catalogue from a point of its own; a track, album
     * or artist radio plays that artist's tracks, then those of its related artists.
     */
    private List<Integer> radioOf(RPlayerItem item) {
        ArrayList<Integer> tracks = new ArrayList<Integer>();
        JsonObject radio = find("radios", null, item.getId());
        if (item.getItemType() == RPlayerItemType.RPlayerItemRadio.getNumber() && radio != null) {
            for (JsonElement album : catalogue().getAsJsonArray("albums")) {
                addAlbum(tracks, album.getAsJsonObject());
            }
            Collections.rotate(tracks, -radio.get("id").getAsInt() * 3);
            return tracks;
        }
        String artistId = item.getId();
        if (item.getItemType() == RPlayerItemType.RPlayerItemTrack.getNumber()) {
            JsonObject track = track(Integer.parseInt(item.getId()));
            artistId = track == null ? null : album(track.get("album").getAsInt()).get("artist").getAsString();
        } else if (item.getItemType() == RPlayerItemType.RPlayerItemAlbum.getNumber()) {
            JsonObject album = find("albums", null, item.getId());
            artistId = album == null ? null : album.get("artist").getAsString();
        }
        JsonObject artist = find("artists", null, artistId);
        if (artist == null) {
            return tracks;
        }
        ArrayList<String> artists = new ArrayList<String>();
        artists.add(artistId);
        for (JsonElement id : artist.getAsJsonArray("related")) {
            artists.add(id.getAsString());
        }
        for (String id : artists) {
            tracks.addAll(tracksOf(RPlayerItem.newBuilder().setId(id)
                    .setItemType(RPlayerItemType.RPlayerItemArtist.getNumber()).build()));
        }
        return tracks;
    }

    private Remote.RTrackDetails trackDetails(int trackId) {
        JsonObject track = track(trackId);
        JsonObject album = album(track.get("album").getAsInt());
        return Remote.RTrackDetails.newBuilder()
                .setCurrentTrack(item(RPlayerItemType.RPlayerItemTrack, track.get("id"), track.get("title")))
                .setCurrentAlbum(item(RPlayerItemType.RPlayerItemAlbum, album.get("id"), album.get("title")))
                .addCurrentArtist(artistItem(album.get("artist").getAsInt()))
                .setCoverId(MusicApi.URL + "/picture/album/" + album.get("id").getAsString())
                .setLength(track.get("duration").getAsInt())
                .setRemovableFromQueue(true)
                .build();
    }

    private RPlayerItem item(RPlayerItemType type, JsonElement id, JsonElement name) {
        return RPlayerItem.newBuilder().setId(id.getAsString()).setName(name.getAsString())
                .setItemType(type.getNumber()).build();
    }

    private RPlayerItem artistItem(int artistId) {
        JsonObject artist = find("artists", null, String.valueOf(artistId));
        return item(RPlayerItemType.RPlayerItemArtist, artist.get("id"), artist.get("name"));
    }

    private JsonObject lovedPlaylist() {
        for (JsonElement playlist : catalogue().getAsJsonArray("playlists")) {
            JsonObject p = playlist.getAsJsonObject();
            if (p.get("creator").getAsInt() == m_user.get("id").getAsInt() && p.get("is_loved_track").getAsBoolean()) {
                return p;
            }
        }
        return null;
    }

    private JsonArray lovedTracks() {
        JsonObject loved = lovedPlaylist();
        return loved == null ? new JsonArray() : loved.getAsJsonArray("tracks");
    }

    private boolean isLoved(int trackId) {
        for (JsonElement id : lovedTracks()) {
            if (id.getAsInt() == trackId) {
                return true;
            }
        }
        return false;
    }

    private void addIds(List<Integer> tracks, JsonObject holder, String member) {
        if (holder != null) {
            for (JsonElement id : holder.getAsJsonArray(member)) {
                tracks.add(id.getAsInt());
            }
        }
    }

    private void addAlbum(List<Integer> tracks, JsonObject album) {
        if (album != null) {
            for (JsonElement track : album.getAsJsonArray("tracks")) {
                tracks.add(track.getAsJsonArray().get(0).getAsInt());
            }
        }
    }

    /**
     * The catalogue object of the list section whose "id" is id; with a tracks member, the album
     * holding the track id instead.
     */
    private JsonObject find(String section, String tracks, String id) {
        if (id == null) {
            return null;
        }
        for (JsonElement element : catalogue().getAsJsonArray(section)) {
            JsonObject o = element.getAsJsonObject();
            if (tracks == null && o.get("id").getAsString().equals(id)) {
                return o;
            }
            if (tracks != null) {
                for (JsonElement track : o.getAsJsonArray(tracks)) {
                    if (track.getAsJsonArray().get(0).getAsString().equals(id)) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    private JsonObject album(int albumId) {
        return find("albums", null, String.valueOf(albumId));
    }

    /** A track as {id, title, duration, album} */
    private JsonObject track(int trackId) {
        JsonObject album = find("albums", "tracks", String.valueOf(trackId));
        if (album == null) {
            return null;
        }
        for (JsonElement element : album.getAsJsonArray("tracks")) {
            JsonArray t = element.getAsJsonArray();
            if (t.get(0).getAsInt() == trackId) {
                JsonObject track = new JsonObject();
                track.add("id", t.get(0));
                track.add("title", t.get(1));
                track.add("duration", t.get(2));
                track.add("album", album.get("id"));
                return track;
            }
        }
        return null;
    }

    /** Each computer's player keeps its own copy, since liking a track changes it */
    private JsonObject m_catalogue;

    private JsonObject catalogue() {
        if (m_catalogue == null) {
            synchronized (Computer.class) {
                if (s_catalogue == null) {
                    try (Reader reader = new FileReader("stubs/music-catalogue.json", StandardCharsets.UTF_8)) {
                        s_catalogue = JsonParser.parseReader(reader).getAsJsonObject();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                m_catalogue = s_catalogue.deepCopy();
            }
        }
        return m_catalogue;
    }

    /** Sends a Remote message to the phone through the relay, encrypted with the device key */
    private void send(RKeywords keyword, MessageLite body) {
        if (m_deviceId == null) {
            return;
        }
        HGenericMsg.Builder msg = HGenericMsg.newBuilder()
                .setKeyword(keyword.getNumber())
                .setEncrypted(true)
                .setMagic(m_deviceMagic)
                .setId(m_clientId)
                .setClientType(HClientType.clientComputer.getNumber());
        if (body != null) {
            msg.setData(ByteString.copyFrom(aes(Cipher.ENCRYPT_MODE, body.toByteArray())));
        }
        RelayServer.sendToDevice(m_clientId, m_deviceId, msg.build().toByteArray());
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(m_deviceKey, "AES"), new IvParameterSpec(m_iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
