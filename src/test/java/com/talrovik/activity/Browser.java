package com.talrovik.activity;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.talrovik.R;
import com.talrovik.mobbconnect.DateUrlConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Robolectric's WebView loads no pages. This does the browser's part of the Instagram sign-in and no more: it fetches
 * the sign-in page the activity's WebView was told to load, hands the cookies to CookieManager for the cookie URL that
 * AuthActivity reads, and reports the page the server redirects to to the WebView's client.
 */
final class Browser {
    private Browser() {
    }

    /** query: more of the sign-in query, e.g. "&instagram_id=1002" to sign in that account. */
    static void signIn(AuthActivity activity, String query) {
        WebView web = (WebView) activity.findViewById(R.id.web);
        String cookieUrl = DateUrlConstants.host.replace("/api/", "").replace("http", "https");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + query).openConnection();
            // Redirects are not followed, so the first response's Location is the page the WebView
            // would be sent to.
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            // Index 0 is the status line, whose key is null, so the loop starts at 1. It ends at
            // the first null key. Each Set-Cookie is handed over on its own, because a response
            // may carry several.
            for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    CookieManager.getInstance().setCookie(cookieUrl, connection.getHeaderField(i));
                }
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // The client sees the redirect target as a finished page. Location is null when the
            // server does not redirect.
            shadowOf(web).getWebViewClient().onPageFinished(web, location);
        } catch (IOException e) {
            // Wrapped as unchecked so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
