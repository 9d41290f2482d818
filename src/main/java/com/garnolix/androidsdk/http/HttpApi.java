package com.garnolix.androidsdk.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.client.ServerInfo;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CharsetObjectCanBeUsed"})
public class HttpApi {
    private static final String TAG = "HttpApi";

    private final String apiKey;
    private final String baseUrl;
    private final String browserBaseUrl;
    // Written by setAnalysisId and read by processQueue, both under the HttpApi lock.
    private String analysisId = null;

    private final static String clientVersion = GarnoLixApi.SDK_VERSION;
    class Command {
        final String command;
        final UUID clientId;
        String analysisId;
        final JSONObject jsonBody;
        final JSONArray arrayBody;
        final GarnoLixCallback<JSONObject> callback;

        public Command(String command, UUID clientId, String analysisId, JSONObject jsonBody, JSONArray arrayBody, GarnoLixCallback<JSONObject> callback) {
            this.command = command;
            this.clientId = clientId;
            this.analysisId = analysisId;
            this.jsonBody = jsonBody;
            this.arrayBody = arrayBody;
            this.callback = callback;
        }
    }
    LinkedList<Command> commandQueue = new LinkedList<>();
    // Guarded by the HttpApi lock; true from batch start until that batch's callbacks or the retry
    // path release it.
    boolean sending = false;
    private GarnoLixCallback<Void> emptyQueueCallback;

    private RequestQueue requestQueue;

    private Context context;

    public HttpApi(Context context, String baseUrl, String apiKey)
    {
        this.context = context;

        this.baseUrl = baseUrl;
        this.apiKey = apiKey;

        browserBaseUrl = baseUrl.replace("/api", "/browser-api").replace("global", "resolve");

        requestQueue = Volley.newRequestQueue(context);
    }


    StringRequest serverListRequest;

    // Upper bound on commands per bulk request; 1 sends each command on its own.
    int batchSize = 1;

    // Sends one batch as a PUT to handle-bulk. The callbacks receive the same list, and the
    // headers read commands.get(0), so the list must not be empty; processQueue only calls this
    // with at least one command.
    private synchronized void sendBulkCommands(final List<Command> commands) {
        String url = baseUrl + "/analysis/handle-bulk";

        Handler handler = GarnoLixCallback.getHandler();

        StringRequest requestObject =
                new StringRequest(Request.Method.PUT, url,
                new BatchSuccessCallback(this, commands, handler),
                new BatchErrorCallback(this, handler, commands)) {

                    @Override
                    public byte[] getBody() {
                        JSONObject postParams = new JSONObject();
                        try {
                            JSONArray commandArray = new JSONArray();

                            for (Command command: commands) {
                                JSONObject commandObject = new JSONObject();
                                commandObject.put("command", command.command);
                                // A command carries either an object or an array body; if both are
                                // null the entry goes out with only its command name.
                                if (command.jsonBody != null) {
                                    commandObject.put("body", command.jsonBody);
                                } else if (command.arrayBody != null) {
                                    commandObject.put("body", command.arrayBody);
                                }
                                commandArray.put(commandObject);
                            }
                            postParams.put("commandList", commandArray);
                        } catch (JSONException exception) {
                            // ignore
                        }

                        // String.getBytes() uses the platform default charset while the content
                        // type declares UTF-8; Android's default is UTF-8.
                        return postParams.toString().getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=UTF-8";
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        // Client and analysis ids come from the first command only; processQueue
                        // keeps the analysis id uniform within a batch, but client ids are not
                        // checked.
                        headers.put("X-RT-CLIENT-ID", commands.get(0).clientId.toString());
                        headers.put("X-RT-ANALYSIS-ID", commands.get(0).analysisId);

                        return headers;
                    }
                };

        // Timeout 20000 ms with a retry count of 0, so a failed batch is not resent by the queue.
        requestObject.setRetryPolicy(new DefaultRetryPolicy(20000,0, 1));
        requestQueue.add(requestObject);
    }

    // Builds a "language-COUNTRY" tag, e.g. "en-US". Returns null when the locale helper classes
    // are missing at runtime, and callers then leave out Accept-Language.
    private String getLocaleTag() {
        String localeTag = null;

        try {
            Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);

            LocaleListCompat locales = LocaleListCompat.getDefault();
            Locale firstLocale = locales.get(0);
            if (firstLocale.getCountry().isEmpty()) {
                // When the first locale has no country, the second locale is used if one exists;
                // otherwise the system configuration's first locale stays.
                if (locales.size() > 1) {
                    locale = locales.get(1);
                }
            }
            else {
                locale = firstLocale;
            }
            localeTag = locale.getLanguage() + "-" + locale.getCountry();
        }
        catch (NoClassDefFoundError e) {
            // Locale helpers unavailable; no language tag is sent.
        }
        return localeTag;
    }

    // Single-flight sender: at most one bulk request is outstanding at a time. Must be called
    // while holding the HttpApi lock, which every caller shown does.
    final synchronized void processQueue() {
        // If we're currently sending a command, abort.
        if (sending) {
            return;
        }

        // An empty queue with nothing in flight reports idle through emptyQueueCallback; this
        // fires on every such call, not once.
        if (commandQueue.size() == 0) {
            GarnoLixCallback<Void> callback = emptyQueueCallback;
            if (callback != null) {
                callback.onResponse(null);
            }

            return;
        }
        // Set before the batch is built; only the delayed retry, the all-dropped path, or the
        // batch callbacks can clear it, and while it is set further processQueue calls return at
        // once.
        sending = true;

        List<Command> commandBatch = new ArrayList<>();

        // The head command decides the batch id; a null head is allowed and its command is dropped
        // in the loop below.
        String batchAnalysisId = commandQueue.peekFirst().analysisId;

        // "HEALTH_CHECK" marks commands queued before the server assigned an analysis id. They are
        // held until setAnalysisId supplies a real one.
        if ("HEALTH_CHECK".equals(batchAnalysisId)) {
            if (analysisId == null) {
                Logger.error(TAG, "goAnalysisRequest - waiting for Analysis Id...");
                // Polls once a second without clearing the queue. sending stays true meanwhile, so
                // enqueue calls add commands but do not start a second send.
                GarnoLixCallback.getHandler().postDelayed(new SafeRunnable() {
                    @Override
                    public void execute() {
                        // The delayed runnable runs off the original lock, so it reacquires it
                        // before touching sending and the queue.
                        synchronized (HttpApi.this) {
                            sending = false;
                            processQueue();
                        }
                    }
                }, 1000);

                return;
            }
            else {
                // Fill in the analysis-id now it's available.
                for(Command command: commandQueue) {
                    if ("HEALTH_CHECK".equals(command.analysisId)) {
                        command.analysisId = analysisId;
                    }
                }
            }
        }

        // Drains queued commands into one batch: stops at batchSize, at an empty queue, or when
        // the next command's analysis id differs, so every batch shares one id. With batchSize 1
        // each command goes out alone.
        do {
            Command command = commandQueue.removeFirst();
            // A dropped command never reaches sendBulkCommands, so its callback is never invoked
            // by this path.
            if (command.analysisId != null) { // Commands without an analysis id are dropped.
                // The batch id follows the last accepted command, so the loop condition compares
                // the next queued command against it rather than against the first peeked id.
                batchAnalysisId = command.analysisId;
                commandBatch.add(command);
            }

        } while ((commandBatch.size() < batchSize) && (commandQueue.size() > 0) && (batchAnalysisId != null) && batchAnalysisId.equals(commandQueue.peekFirst().analysisId));

        if (commandBatch.size() > 0) {
            sendBulkCommands(commandBatch);
        }
        else {
            sending = false;
            processQueue();
        }
    }

    // Stores the id used to fill in "HEALTH_CHECK" commands. Commands already queued keep their
    // own ids unless they are health checks or unassigned.
    public synchronized void
    setAnalysisId(String analysisId) {
        this.analysisId = analysisId;

        // A null id means the current analysis is over. Pending health checks and unassigned
        // commands are nulled so processQueue drops them instead of waiting forever on a new id.
        if (analysisId == null) {
            // Clear pending health checks and unassigned commands so they are skipped.
            for (Command command : commandQueue) {
                if ((command.analysisId == null) || (command.analysisId.equals("HEALTH_CHECK"))) {
                    command.analysisId = null;
                }
            }
        }
    }

    public void uploadUserPhoto(final UUID clientId, byte []bytes, final GarnoLixCallback<Boolean> callback) {
        String url = baseUrl + "/user-photo";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
            params.put("base64", base64);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException exception) {
                                // This catch does not check callback for null, unlike the success
                                // path, so a null callback throws here on a malformed response.
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            // Timeout 15000 ms with no retries, so a failed upload is reported once as false.
            request.setRetryPolicy(new DefaultRetryPolicy(15000,0, 1));
            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    public synchronized void
    enqueueArrayCommand(String command, UUID clientId, String analysisId, JSONArray body, GarnoLixCallback<JSONObject> callback)
    {
        // Adding to the queue and starting processing happen under one lock, so queue order
        // matches call order.
        Command fullCommand = new Command(command, clientId, analysisId, null, body, callback);
        commandQueue.addLast(fullCommand);

        processQueue();
    }

    public synchronized void
    enqueueObjectCommand(String command, UUID clientId, String analysisId, JSONObject body, final GarnoLixCallback<JSONObject> callback)
    {
        Command fullCommand = new Command(command, clientId, analysisId, body, null, callback);
        commandQueue.addLast(fullCommand);

        processQueue();
    }

    // Cancels only the most recent server-list request; earlier ones are no longer referenced.
    public void cancelServerListRequest() {
        if (serverListRequest != null) {
            serverListRequest.cancel();
        }
    }

    public void generateUsername(UUID clientId, final GarnoLixCallback<String> callback) {
        Handler handler = GarnoLixCallback.getHandler();

        // The client id is placed in the query string directly; a UUID string contains only hex
        // digits and dashes, so it needs no encoding.
        String url = baseUrl + "/generate-username?clientId=" + clientId.toString();
        CrashlyticsLog.log("client ID: " + clientId.toString());
        StringRequest request =
            new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            // The result is posted through the handler, so the callback runs on
                            // that handler's thread, not the network callback thread.
                            callback.postResponse(
                                    handler,
                                    responseObject.optString("username", null)
                            );
                        } catch (JSONException exception) {
                            callback.postResponse(handler, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.postResponse(handler, null);
                    }
                }
            ){

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());

                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };

        requestQueue.add(request);
    }

    public void requestAnalysisId(final UUID clientId, final String runId, final boolean isQuickScan, final boolean isHealthCheck, final boolean locationPermissionDenied, final boolean locationDisabled, final boolean batterySaverEnabled, final String scanReason, final GarnoLixCallback<String> callback) {
        sendAnalysisRequest(clientId, runId, isQuickScan, isHealthCheck, locationPermissionDenied, locationDisabled, batterySaverEnabled, false, scanReason, callback);
    }

    public void requestAnalysisIdWithFragment(final UUID clientId, final String runId, final boolean isQuickScan, final boolean isHealthCheck, final boolean locationPermissionDenied, final boolean locationDisabled, final boolean batterySaverEnabled, final boolean isFragmentScan, final String scanReason, final GarnoLixCallback<String> callback) {
        sendAnalysisRequest(clientId, runId, isQuickScan, isHealthCheck, locationPermissionDenied, locationDisabled, batterySaverEnabled, isFragmentScan, scanReason, callback);
    }
    
    // Asks the server for a new analysis id. The callback receives the id, or null on a network
    // error or when the response has no "analysisId".
    public void sendAnalysisRequest(final UUID clientId, final String runId, final boolean isQuickScan, final boolean isHealthCheck, final boolean locationPermissionDenied, final boolean locationDisabled, final boolean batterySaverEnabled, final boolean isFragmentScan, final String scanReason,  final GarnoLixCallback<String> callback) {
        String appVersion = null;

        try {
            // versionName stays null if the package lookup fails, and the request still goes out
            // with a null appVersion.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String reportedAppVersion = appVersion;
        String url = baseUrl + "/analysis";
        StringRequest request =
            new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Logger.debug(TAG, "getAnalysisId", url, result);
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            callback.onResponse(responseObject.getString("analysisId"));
                        } catch (JSONException exception) {
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("GarnoLix:HttpApi", "Error getting analysisId: " + error);
                        callback.onResponse(null);
                    }
                }
            ){
                @Override
                public byte[] getBody() {
                    JSONObject postParams = new JSONObject();
                    try {
                        postParams.put("platform", "Android");
                        postParams.put("osVersion", Build.VERSION.RELEASE);
                        postParams.put("appVersion", reportedAppVersion);
                        postParams.put("clientVersion", clientVersion);
                        postParams.put("appId", context.getPackageName());
                        postParams.put("runId", runId);
                        postParams.put("isQuickScan", isQuickScan);
                        postParams.put("isHealthCheck", isHealthCheck);
                        postParams.put("locationPermissionDenied", locationPermissionDenied);
                        postParams.put("locationDisabled", locationDisabled);
                        postParams.put("batterySaverEnabled", batterySaverEnabled);
                        postParams.put("scanReason", scanReason);
                        // The flag is sent only when true; a false value is omitted rather than
                        // sent.
                        if (isFragmentScan) {
                            postParams.put("isFragmentScan", isFragmentScan);
                        }
                        JSONObject devInfo = new JSONObject();

                        devInfo.put("brand", Build.BRAND);
                        devInfo.put("manufacturer", Build.MANUFACTURER);
                        devInfo.put("product", Build.PRODUCT);
                        devInfo.put("model", Build.MODEL);
                        postParams.put("deviceType", devInfo);

                    } catch (JSONException exception) {
                        // ignore
                    }
                    return postParams.toString().getBytes();

                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=UTF-8";
                }
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());

                    headers.put("X-RT-API-KEY", apiKey);
                    headers.put("X-RT-CLIENT-ID", clientId.toString());
                    return headers;
                }
            };

        requestQueue.add(request);
    }

    public void getClientConfig(final GarnoLixCallback<JSONObject> callback)
    {
        String url = baseUrl + "/config";

        StringRequest request =
            new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Logger.error(TAG, "getClientConfig", url, result);
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            callback.onResponse(responseObject.getJSONObject("config"));
                        } catch (JSONException exception) {
                            Logger.error("GarnoLix:HttpApi", "Error parsing response JSON: " + result);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("GarnoLix:HttpApi", "Error getting config: " + error);
                        callback.onResponse(null);
                    }
                }
            ){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());

                    headers.put("X-RT-API-KEY", apiKey);
                    // The locale is read when headers are built, so it reflects the system setting
                    // at send time.
                    String localeTag = getLocaleTag();
                    if (localeTag != null) {
                        headers.put("Accept-Language", localeTag);
                    }

                    return headers;
                }
            };

        // Timeout 10000 ms with a retry count of 0.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,0, 0));
        requestQueue.add(request);
    }

    public void getServerList(final GarnoLixCallback<List<ServerInfo>> callback) {
        String url = baseUrl + "/server-list";

        CrashlyticsLog.log("Fetching server list...");
        // The field is kept so cancelServerListRequest can cancel this request; each call replaces
        // the previous reference.
        StringRequest request = serverListRequest =
            new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Logger.error(TAG, "getServerListResponse", url, result);
                        try {
                            JSONObject listObject = new JSONObject(result);
                            List<ServerInfo> serverList = ServerInfo.parseList(listObject.getJSONArray("serverList"));
                            CrashlyticsLog.log("Server list: " + serverList);
                            callback.onResponse(serverList);
                        }
                        catch (JSONException exception) {
                            Logger.error("GarnoLix:HttpApi", "Error parsing response JSON: " + result);
                            CrashlyticsLog.log("Error parsing the server list: " + result);
                            CrashlyticsLog.logException(exception);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("GarnoLix:HttpApi", "Error getting server list: " + error);
                        CrashlyticsLog.log("error getting server list: " + error);
                        callback.onResponse(null);
                    }
                }
            ){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());

                    headers.put("X-RT-API-KEY", apiKey);

                    return headers;
                }
            };

        requestQueue.add(request);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isSending() {
        return sending;
    }

    // Fire-and-forget: both the response and the error are ignored.
    public void trackClientException(final UUID clientId, final boolean wasCaught, final String exceptionString) {
        String url = baseUrl + "/track-client-exception";

        StringRequest request =
            new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
            )
            {
              @Override
              public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
              }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());

                    headers.put("X-RT-API-KEY", apiKey);

                    return headers;
                }

                // Sent as form fields to match the url-encoded content type above; wasCaught
                // becomes "true" or "false".
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("clientId", clientId.toString());
                    params.put("exceptionString", exceptionString);
                    params.put("wasCaught", "" + wasCaught);

                    return params;
                }
            };

        requestQueue.add(request);
    }

    public void createClient(UUID clientId, final GarnoLixCallback<Boolean> callback) {
        String url = baseUrl + "/create-client";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());

            JsonObjectRequest request =
            new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (callback != null) {
                                callback.onResponse(response.getBoolean("success"));
                            }
                        } catch (JSONException exception) {
                            callback.onResponse(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onResponse(false);
                        }
                    }
                }
            ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }


    public void sendMoodFeedback(UUID clientId, String screenId, String mood, final GarnoLixCallback<Boolean> callback) {
        String url = browserBaseUrl + "/feedback/moodPanel";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            params.put("mood", mood);
            params.put("screenId", screenId);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException exception) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        String localeTag = getLocaleTag();
                        if (localeTag != null) {
                            headers.put("Accept-Language", localeTag);
                        }

                        return headers;
                    }
                };

            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    public void setSurveyOptIn(UUID clientId, boolean optIn, final GarnoLixCallback<Boolean> callback) {
        String url = browserBaseUrl + "/feedback/surveyOptIn";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            params.put("optIn", optIn);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException exception) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    public void sendSurveyPhoneNumber(UUID clientId, String phoneNumber, final GarnoLixCallback<Boolean> callback) {
        String url = browserBaseUrl + "/feedback/surveyPhoneNumber";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            params.put("toPhoneNumber", phoneNumber);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException exception) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);

                        String localeTag = getLocaleTag();
                        if (localeTag != null) {
                            headers.put("Accept-Language", localeTag);
                        }

                        return headers;
                    }
                };

            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    public void trackUserEvent(UUID clientId, String eventName, final GarnoLixCallback<Boolean> callback) {
        String url = baseUrl + "/user-event";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            params.put("eventName", eventName);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException exception) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            requestQueue.add(request);
        }
        catch (JSONException exception) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    public void setUserProperties(UUID clientId, Map<String, String> userProperties, final GarnoLixCallback<Boolean> callback) {
        try {
            String url = baseUrl + "/user-property";

            final JSONObject obj = new JSONObject();
            obj.put("clientId", clientId.toString());
            // Property values are sent as a nested object under "obj".
            obj.put("obj", new JSONObject(userProperties));

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, url, obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }

                            } catch (JSONException exception) {
                                if (callback != null) {
                                    callback.onResponse(false);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the response paths, this catch calls callback without a null check.
            callback.onResponse(false);
        }
    }

    public void requestWifiPasswordDetails(UUID clientId, Set<String> wifiPasswordSpecialCharacters, int wifiPasswordLength, final GarnoLixCallback<Boolean> callback) {
        try {
            String url = baseUrl + "/wifi-password-details";

            final JSONObject obj = new JSONObject();

            JSONArray wpscArray = new JSONArray();
            // A Set gives no order guarantee, so the array order may differ between calls with
            // equal sets.
            for (String wpsc : wifiPasswordSpecialCharacters) {
                wpscArray.put(wpsc);
            }

            final JSONObject wifiPwdDetails = new JSONObject();
            wifiPwdDetails.put("wifiPasswordSpecialCharacters", wpscArray);
            wifiPwdDetails.put("wifiPasswordLength", wifiPasswordLength);

            obj.put("clientId", clientId.toString());
            obj.put("obj", wifiPwdDetails);

            JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, url, obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }

                            } catch (JSONException exception) {
                                if (callback != null) {
                                    callback.onResponse(false);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>(super.getHeaders());

                        headers.put("X-RT-API-KEY", apiKey);
                        return headers;
                    }
                };

            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    // May be replaced or set to null at any time; processQueue reads it only when the queue is
    // empty.
    public void setEmptyQueueCallback(GarnoLixCallback<Void> callback) {
        this.emptyQueueCallback = callback;
    }

    static class BatchErrorCallback implements Response.ErrorListener {
        final HttpApi httpApi;
        final Handler handler;
        final List<Command> batch;

        BatchErrorCallback(HttpApi httpApi, Handler handler, List<Command> batch) {
            this.httpApi = httpApi;
            this.handler = handler;
            this.batch = batch;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error("GarnoLix:HttpApi", "analysisRequest error: " + error);
            handler.postDelayed(new RequeueBatchDelayedTask(this), 100L);
        }

        // Puts the failed batch back at the head of the queue and retries with half the batch size.
        class RequeueBatchDelayedTask extends SafeRunnable {
            final BatchErrorCallback callback;

            RequeueBatchDelayedTask(BatchErrorCallback callback) {
                this.callback = callback;
            }

            @Override
            public void execute() {
                synchronized (callback.httpApi) {
                    for (int i = this.callback.batch.size() - 1; i >= 0; i--) {
                        this.callback.httpApi.commandQueue.addFirst(this.callback.batch.get(i));
                    }
                    this.callback.httpApi.batchSize = Math.max(1, this.callback.batch.size() / 2);
                    this.callback.httpApi.sending = false;
                    this.callback.httpApi.processQueue();
                }
            }
        }
    }

    static class BatchSuccessCallback implements Response.Listener<String> {
        final HttpApi httpApi;
        final List<Command> batch;
        final Handler handler;

        BatchSuccessCallback(HttpApi httpApi, List<Command> batch, Handler handler) {
            this.httpApi = httpApi;
            this.batch = batch;
            this.handler = handler;
        }

        @Override
        public void onResponse(String response) {
            synchronized (httpApi) {
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            httpApi.batchSize = Math.max(httpApi.batchSize, batch.size() * 2);
                            httpApi.sending = false;
                            httpApi.processQueue();
                            for (Command next : batch) {
                                if (next.callback != null) {
                                    next.callback.onResponse(json);
                                }
                            }
                        } else {
                            handler.postDelayed(new RequeueBatchTask(this), 100L);
                        }
                    } catch (JSONException e) {
                        // an unparsable response is retried like a failed one
                        handler.postDelayed(new RequeueBatchTask(this), 100L);
                    } catch (Exception e) {
                        // a failing command callback is dropped
                    }
                } else {
                    handler.postDelayed(new RequeueBatchTask(this), 100L);
                }
            }
        }

        // Puts the batch back at the head of the queue and retries with half the batch size.
        class RequeueBatchTask extends SafeRunnable {
            final BatchSuccessCallback callback;

            RequeueBatchTask(BatchSuccessCallback callback) {
                this.callback = callback;
            }

            @Override
            public void execute() {
                synchronized (callback.httpApi) {
                    for (int i = this.callback.batch.size() - 1; i >= 0; i--) {
                        this.callback.httpApi.commandQueue.addFirst(this.callback.batch.get(i));
                    }
                    this.callback.httpApi.batchSize = Math.max(1, this.callback.batch.size() / 2);
                    this.callback.httpApi.sending = false;
                    this.callback.httpApi.processQueue();
                }
            }
        }
    }
}
