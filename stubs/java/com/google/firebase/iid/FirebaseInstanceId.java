package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the push service's instance id: the token is registered with the push stand-in
 * (standin.PushServer) at the address of the app's "push_server" string, once per installation
 * (a new application, as each test has, gets its own; a restarted process keeps it).
 * getToken answers null while the push service cannot be reached, as the real one does before
 * registration.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String m_token;
    private Application m_application;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        if (m_token != null && app == m_application) {
            return m_token;
        }
        m_token = null;
        m_application = app;
        int id = app.getResources().getIdentifier("push_server", "string", app.getPackageName());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + app.getString(id) + "/register").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(app.getPackageName().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = c.getInputStream()) {
                    m_token = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_token;
    }
}
