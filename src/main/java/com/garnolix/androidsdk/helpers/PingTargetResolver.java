package com.garnolix.androidsdk.helpers;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the dynamic ping-target requests of the scan config into ping targets: each request
 * fetches a URL and takes every match of its pattern (the first group, when the pattern has one)
 * as a target, "host" or "host:port".
 */
public class PingTargetResolver {

    public static class RequestConfig {
        public final String url;
        public final Pattern pattern;
        public final int port;
        public final int timeoutMillis;

        RequestConfig(String url, Pattern pattern, int port, int timeoutMillis) {
            this.url = url;
            this.pattern = pattern;
            this.port = port;
            this.timeoutMillis = timeoutMillis;
        }

        /** The request an entry of "dynamicPingBlasterTargetResolverConfigList" names, or null if it is invalid. */
        public static RequestConfig fromJson(JSONObject json) {
            String url = json.optString("url", null);
            String regex = json.optString("regex", null);
            if (url == null || regex == null) {
                return null;
            }
            try {
                return new RequestConfig(url, Pattern.compile(regex), json.optInt("port", 0), json.optInt("timeoutMillis", 5000));
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** Runs every request on the calling thread; a failed request adds no target. */
    public static Set<String> resolve(List<RequestConfig> configs) {
        Set<String> targets = new LinkedHashSet<>();
        for (RequestConfig config : configs) {
            try {
                Matcher matcher = config.pattern.matcher(fetch(config));
                while (matcher.find()) {
                    String host = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                    targets.add(config.port > 0 ? host + ":" + config.port : host);
                }
            } catch (Exception e) {
                Logger.error("PingTargetResolver", "Request failed: " + config.url);
            }
        }
        return targets;
    }

    private static String fetch(RequestConfig config) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.url).openConnection();
        connection.setConnectTimeout(config.timeoutMillis);
        connection.setReadTimeout(config.timeoutMillis);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
