package com.jalreren.heart.utils.connection;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Where a Heart answers: its IP, port, id and web path. Serializable, so it travels as an intent
 * extra.
 */
public class ConnectionSettings implements Serializable {

    private final String ip;
    private final int port;
    private final String id;
    private final String path;

    public ConnectionSettings(String ip, int port, String id, String path) {
        this.ip = ip;
        this.port = port;
        this.id = id;
        this.path = path;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
