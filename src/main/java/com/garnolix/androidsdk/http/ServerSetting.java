package com.garnolix.androidsdk.http;

/**
 * The one setting that points the fixed hosts the code names (the backend, the live-view host, the
 * speed-test server lists, the URL strings, the default probe targets) at other servers: the system
 * property "garnolix.server", a base URL such as http://127.0.0.1:8080 (the stand-ins in stubs/ for
 * runs and tests). Unset, every URL and host stays as the code names it.
 */
public final class ServerSetting {
    public static final String PROPERTY = "garnolix.server";

    private ServerSetting() {
    }

    /** The URL with its scheme and authority replaced by the setting's, when it is set. */
    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || url == null) return url;
        int start = url.indexOf("://");
        if (start < 0) return url;
        int end = url.indexOf('/', start + 3);
        return server.replaceAll("/+$", "") + (end < 0 ? "" : url.substring(end));
    }

    /** The setting's host name in place of a fixed host or address, when it is set. */
    public static String host(String host) {
        String server = System.getProperty(PROPERTY);
        if (server == null) return host;
        return android.net.Uri.parse(server).getHost();
    }
}
