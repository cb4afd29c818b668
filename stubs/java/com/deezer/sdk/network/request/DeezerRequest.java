package com.deezer.sdk.network.request;

import android.os.Bundle;

/**
 * Stand-in for the music service SDK: one web API call, a path relative to the API root with its
 * parameters, sent by DeezerConnect.requestAsync.
 */
public class DeezerRequest {
    private String m_path;
    private Bundle m_params;
    private String m_httpMethod;
    private Object m_id;

    public DeezerRequest(String path, Bundle params) {
        this(path, params, "GET");
    }

    public DeezerRequest(String path, Bundle params, String httpMethod) {
        m_path = path;
        m_params = params;
        m_httpMethod = httpMethod;
    }

    public void setId(Object id) {
        m_id = id;
    }

    public Object getId() {
        return m_id;
    }

    public String getPath() {
        return m_path;
    }

    public Bundle getParams() {
        return m_params;
    }

    public String getHttpMethod() {
        return m_httpMethod;
    }
}
