package standin;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in push service (the cloud messaging service), in this JVM on loopback at
 * localhost:18472 (the app's push_server and msg_url settings).
 * HTTP: POST /register with an app's package name gives a new token; POST /send with
 * {"to": token, "data": {key: text}} queues a data message (200), or 404 for an unknown token.
 * In the JVM: register(Receiver) gives a token to a party that is not an app (a computer),
 * send(token, data) queues a message (for the relay server).
 * One thread delivers the queue in order: a message for an app starts, from the main looper, the
 * app's service declared for com.google.firebase.MESSAGING_EVENT with the data as string extras
 * (a host must then run the started service); a message for a receiver calls its onPush.
 */
public class PushServer {
    public static final int PORT = 18472;
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** A party that gets its pushes in the JVM. */
    public interface Receiver {
        void onPush(Map<String, String> data);
    }

    private static HttpServer s_server;
    private static Thread s_delivery;
    private static final Map<String, String> s_appTokens = new ConcurrentHashMap<>();
    private static final Map<String, Receiver> s_receivers = new ConcurrentHashMap<>();
    private static final LinkedBlockingQueue<Object[]> s_queue = new LinkedBlockingQueue<>();

    public static synchronized void start() {
        if (s_server != null && System.getProperties().get(PushServer.class.getName()) == s_server) {
            return;
        }
        // a test sandbox loads its own copy of this class: the latest one takes the port over
        Object running = System.getProperties().get(PushServer.class.getName());
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        s_server = Ports.listen(PORT);
        s_server.createContext("/register", PushServer::onRegister);
        s_server.createContext("/send", PushServer::onSend);
        s_server.setExecutor(Executors.newCachedThreadPool());
        s_server.start();
        System.getProperties().put(PushServer.class.getName(), s_server);
        if (s_delivery != null) {
            return;
        }
        s_delivery = new Thread(PushServer::deliverAll, "push-delivery");
        s_delivery.setDaemon(true);
        s_delivery.start();
    }

    public static String register(Receiver receiver) {
        String token = UUID.randomUUID().toString();
        s_receivers.put(token, receiver);
        return token;
    }

    /** Queues a data message; false for an unknown token. */
    public static boolean send(String token, Map<String, String> data) {
        if (token == null || (!s_appTokens.containsKey(token) && !s_receivers.containsKey(token))) {
            return false;
        }
        s_queue.add(new Object[] {token, new HashMap<>(data)});
        return true;
    }

    private static void onRegister(HttpExchange exchange) throws IOException {
        String packageName = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (packageName.isEmpty()) {
            reply(exchange, 400, "");
            return;
        }
        String token = UUID.randomUUID().toString();
        s_appTokens.put(token, packageName);
        reply(exchange, 200, token);
    }

    private static void onSend(HttpExchange exchange) throws IOException {
        Map<String, String> data = new HashMap<>();
        String token;
        try {
            JsonObject message = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            token = message.get("to").getAsString();
            for (Map.Entry<String, com.google.gson.JsonElement> e : message.getAsJsonObject("data").entrySet()) {
                data.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "");
            return;
        }
        reply(exchange, send(token, data) ? 200 : 404, "");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliverAll() {
        while (true) {
            Object[] message;
            try {
                message = s_queue.take();
            } catch (InterruptedException e) {
                return;
            }
            String token = (String) message[0];
            Map<String, String> data = (Map<String, String>) message[1];
            try {
                Receiver receiver = s_receivers.get(token);
                if (receiver != null) {
                    receiver.onPush(data);
                } else {
                    deliverToApp(s_appTokens.get(token), data);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deliverToApp(String packageName, Map<String, String> data) {
        final Application app = ActivityThread.currentApplication();
        if (app == null || !app.getPackageName().equals(packageName)) {
            return;
        }
        final Intent intent = new Intent(MESSAGING_EVENT).setPackage(packageName);
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return;
        }
        intent.setComponent(new ComponentName(packageName, services.get(0).serviceInfo.name));
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(() -> app.startService(intent));
    }
}
