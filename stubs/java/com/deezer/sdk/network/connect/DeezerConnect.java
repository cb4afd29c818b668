/*
 * Every network call runs on one shared pool of daemon threads with one HTTP client. Sign-in posts
 * its outcome back to the main looper before it touches the session fields, whereas requestAsync
 * calls its listener straight from the pool thread. requestAsync takes the token as it stands at
 * the moment of the call, so a request made before sign-in completes sends no token. The
 * constructor without a Context leaves the API root unset until authorize reads it from the
 * activity's resources.
 */
package com.deezer.sdk.network.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.deezer.sdk.network.connect.event.DialogError;
import com.deezer.sdk.network.connect.event.DialogListener;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.network.request.event.RequestListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the music service SDK's connection: holds the app id and the session (access token
 * and expiry), signs in through a plain dialog shown in the calling activity, and sends web API
 * requests as real HTTP calls to the API root named by the app's string resource
 * "deezer_api_url" (the music API stand-in, standin.MusicApi).
 */
public class DeezerConnect {
    private static final OkHttpClient s_httpClient = new OkHttpClient();
    private static final ExecutorService s_executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "DeezerConnect");
        thread.setDaemon(true);
        return thread;
    });

    private String m_appId;
    private String m_apiUrl;
    String m_accessToken;
    /** Expiry in ms since the epoch; 0 for a session that does not expire (offline_access). */
    long m_expires;

    public DeezerConnect(String appId) {
        m_appId = appId;
    }

    public DeezerConnect(Context context, String appId) {
        m_appId = appId;
        m_apiUrl = apiUrl(context);
    }

    private static String apiUrl(Context context) {
        return context.getString(context.getResources().getIdentifier("deezer_api_url", "string", context.getPackageName()));
    }

    public boolean isSessionValid() {
        return m_accessToken != null && (m_expires == 0 || System.currentTimeMillis() < m_expires);
    }

    public void logout(Context context) {
        m_accessToken = null;
        m_expires = 0;
    }

    /**
     * Shows the sign-in dialog in the activity; the login entered is exchanged for a token by the
     * API's oauth/access_token. Results come back on the activity's thread.
     */
    public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
        if (m_apiUrl == null)
            m_apiUrl = apiUrl(activity);
        final EditText login = new EditText(activity);
        login.setHint("User name");
        new AlertDialog.Builder(activity)
                .setTitle("Sign in to the music service")
                .setView(login)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(login.getText().toString(), permissions, listener);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    private void signIn(final String login, String[] permissions, final DialogListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final HttpUrl url = HttpUrl.parse(m_apiUrl + "/oauth/access_token").newBuilder()
                .addQueryParameter("app_id", m_appId).addQueryParameter("login", login)
                .addQueryParameter("perms", String.join(",", Arrays.asList(permissions))).build();
        s_executor.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                JsonObject session = null;
                try (Response response = s_httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    session = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (session.has("error"))
                        error = new DeezerError(session.getAsJsonObject("error").get("message").getAsString());
                } catch (IOException e) {
                    error = new DialogError(e.toString(), WebViewClient.ERROR_CONNECT, url.toString());
                }
                final Exception failure = error;
                final JsonObject result = session;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onException(failure);
                            return;
                        }
                        m_accessToken = result.get("access_token").getAsString();
                        long expires = result.get("expires").getAsLong();
                        // The API's expires is given in seconds from now, while m_expires is an
                        // absolute time in ms; for example, 3600 becomes now plus 3600000, and 0
                        // stays 0, which means no expiry.
                        m_expires = expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000;
                        Bundle values = new Bundle();
                        values.putString("access_token", m_accessToken);
                        values.putString("expires", Long.toString(expires));
                        listener.onComplete(values);
                    }
                });
            }
        });
    }

    /**
     * Sends the request with its parameters and the access token (GET: in the query, POST: as a
     * form body); an answered error object comes back as a DeezerError.
     */
    public void requestAsync(final DeezerRequest request, final RequestListener listener) {
        final String accessToken = m_accessToken;
        s_executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUrl.Builder url = HttpUrl.parse(m_apiUrl + "/" + request.getPath()).newBuilder();
                FormBody.Builder form = new FormBody.Builder();
                boolean post = "POST".equalsIgnoreCase(request.getHttpMethod());
                Bundle params = request.getParams() != null ? request.getParams() : new Bundle();
                params.putString("access_token", accessToken);
                for (String key : params.keySet()) {
                    String value = params.getString(key);
                    if (value == null)
                        continue;
                    if (post)
                        form.add(key, value);
                    else
                        url.addQueryParameter(key, value);
                }
                Request.Builder httpRequest = new Request.Builder().url(url.build());
                if (post)
                    httpRequest.post(form.build());
                String body;
                try (Response response = s_httpClient.newCall(httpRequest.build()).execute()) {
                    body = response.body().string();
                } catch (Exception e) {
                    listener.onException(e, request.getId());
                    return;
                }
                if (body.trim().startsWith("{")) {
                    JsonElement error = JsonParser.parseString(body).getAsJsonObject().get("error");
                    if (error != null) {
                        listener.onException(new DeezerError(error.getAsJsonObject().get("message").getAsString()), request.getId());
                        return;
                    }
                }
                listener.onComplete(body, request.getId());
            }
        });
    }
}
