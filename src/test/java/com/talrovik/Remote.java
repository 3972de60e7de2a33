package com.talrovik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** What another seeded user does on the stand-in server from another phone: one backend request in their session. */
public final class Remote {
    private Remote() {
    }

    /** Sends METHOD api/path as the seeded user name (session s-name, token t-name) with a form body; returns the answer. */
    public static String call(StandInServer server, String name, String method, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "api/" + path
                    + "?session_id=s-" + name + "&token=t-" + name).openConnection();
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
