package com.garnolix.androidsdk.helpers;

import android.os.Handler;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Asks the gateway's HNAP interface (SOAP at http://gateway/HNAP1/) for each configured method.
 * With "user:password" combos it first logs in with the HNAP challenge (HMAC-MD5), trying each
 * combo until one is accepted, and signs every call with the HNAP_AUTH header.
 */
public class HnapHelper {
    private static final String NAMESPACE = "http://purenetworks.com/HNAP1/";

    private final String url;
    private final List<String> authCombos;
    private final List<String> methods;
    private final int timeoutMillis;
    private final int httpTimeoutMillis;
    private final Handler handler;
    private String privateKey;
    private String cookie;

    public static class HnapResult {
        public final String method;
        public final int code;
        public final String response;

        HnapResult(String method, int code, String response) {
            this.method = method;
            this.code = code;
            this.response = response;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("method", method);
                json.put("code", code);
                json.put("success", code == 200);
                json.put("response", response);
            } catch (JSONException e) {}
            return json;
        }
    }

    public HnapHelper(String gateway, List<String> authCombos, List<String> methods, int timeoutMillis, int httpTimeoutMillis) {
        this.url = "http://" + gateway + "/HNAP1/";
        this.authCombos = authCombos;
        this.methods = methods;
        this.timeoutMillis = timeoutMillis;
        this.httpTimeoutMillis = httpTimeoutMillis;
        this.handler = GarnoLixCallback.getHandler();
    }

    /** Runs the calls on a thread of its own and hands back every answer, stopping at the overall timeout. */
    public void start(final GarnoLixCallback<List<HnapResult>> callback) {
        new SafeThread("HnapHelper") {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + timeoutMillis;
                List<HnapResult> results = new ArrayList<>();
                boolean loggedIn = false;
                for (String combo : authCombos) {
                    if (System.currentTimeMillis() > deadline) {
                        break;
                    }
                    if (login(combo)) {
                        loggedIn = true;
                        break;
                    }
                }
                // Without an accepted combo the methods are asked unsigned, not with a refused key.
                if (!loggedIn) {
                    privateKey = null;
                    cookie = null;
                }
                for (String method : methods) {
                    if (System.currentTimeMillis() > deadline) {
                        break;
                    }
                    results.add(call(method, ""));
                }
                callback.postResponse(handler, results);
            }
        }.start();
    }

    private boolean login(String combo) {
        int split = combo.indexOf(':');
        String user = split < 0 ? combo : combo.substring(0, split);
        String password = split < 0 ? "" : combo.substring(split + 1);
        privateKey = null;
        cookie = null;
        HnapResult challenge = call("Login", "<Action>request</Action><Username>" + user + "</Username><LoginPassword></LoginPassword><Captcha></Captcha>");
        String challengeText = element(challenge.response, "Challenge");
        String publicKey = element(challenge.response, "PublicKey");
        String uid = element(challenge.response, "Cookie");
        if (challengeText == null || publicKey == null) {
            return false;
        }
        privateKey = hmac(publicKey + password, challengeText);
        cookie = uid;
        HnapResult login = call("Login", "<Action>login</Action><Username>" + user + "</Username><LoginPassword>"
                + hmac(privateKey, challengeText) + "</LoginPassword><Captcha></Captcha>");
        return "success".equalsIgnoreCase(element(login.response, "LoginResult"));
    }

    private HnapResult call(String method, String body) {
        String action = NAMESPACE + method;
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + method + " xmlns=\"" + NAMESPACE + "\">" + body + "</" + method + "></soap:Body></soap:Envelope>";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(httpTimeoutMillis);
            connection.setReadTimeout(httpTimeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
            if (privateKey != null) {
                String time = String.valueOf(System.currentTimeMillis() % 2000000000000L);
                connection.setRequestProperty("HNAP_AUTH", hmac(privateKey, time + "\"" + action + "\"") + " " + time);
            }
            if (cookie != null) {
                connection.setRequestProperty("Cookie", "uid=" + cookie);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    response.write(buffer, 0, n);
                }
                in.close();
            }
            return new HnapResult(method, code, response.toString("UTF-8"));
        } catch (Exception e) {
            return new HnapResult(method, -1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
