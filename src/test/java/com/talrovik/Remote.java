package com.talrovik;

import com.sydaro.connect.UrlConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What a seeded user does from another phone: one request to the backend the app uses, in the user's session. */
public final class Remote {
    private Remote() {
    }

    /** Sends METHOD path as the seeded user name (session s-name, token t-name) with a form body (or none); returns the answer. */
    public static String call(String name, String method, String path, String form) {
        try {
            // The same session and token that signIn stores, so the server takes the call as that
            // user's.
            HttpURLConnection connection = (HttpURLConnection) new URL(UrlConstants.host + path
                    + "?session_id=s-" + name + "&token=t-" + name).openConnection();
            connection.setRequestMethod(method);
            // With no form, no body is sent.
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws an IOException here for an error status, so such an answer
            // fails the test.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
