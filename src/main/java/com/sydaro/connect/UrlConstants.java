package com.sydaro.connect;

/**
 * Server addresses. They are settings: the system properties talrovik.host, talrovik.instagram and talrovik.login
 * point the app at a server, e.g. the stand-in server on this machine.
 */
public class UrlConstants {
    public static String host = System.getProperty("talrovik.host", "http://localhost:8080/api/");
    public static String instagramHost = System.getProperty("talrovik.instagram", "https://api.instagram.com/");
    public static String login = System.getProperty("talrovik.login", instagramHost
            + "oauth/authorize/?client_id=talrovik&response_type=code&redirect_uri=" + host + "v3/auth/instagram/");
    public static String loginSuccess = "auth/success/";
}
