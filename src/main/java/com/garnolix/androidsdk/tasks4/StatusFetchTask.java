/*
 * Matches devices found by SSDP, NSD and HTTP discovery against configured status-object targets,
 * builds one URL per host and target, and fetches those URLs one after another with Volley,
 * reporting each response. performWork groups the matches in hostResults, fills the per-URL maps
 * from them, and then makes the first call to fetchNext. fetchNext takes the first pending URL,
 * fills %name% placeholders from that host's variables, and sends a GET or POST. Each response or
 * error calls fetchNext again, so requests run in sequence. JSON responses are flattened into the
 * host's variables, so later requests to the same host can use values from earlier ones. When the
 * list empties, URLs flagged for retry are queued once after 60 seconds, and then the task
 * finishes.
 */
package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.client.StatusObjectTargets.ServiceConfig;
import com.garnolix.androidsdk.helpers.ContextHttpStack;
import com.garnolix.androidsdk.helpers.HttpDeviceScanner.HttpDevice;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.NsdWrapper.NsdService;
import com.garnolix.androidsdk.helpers.SsdpScanner.SsdpResponse;
import com.garnolix.androidsdk.storage.ClientIdStore;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusFetchTask extends ReportingLeafTask {

	private final ScanConfig config;
	private final RealtimeClient client;
	private final ClientIdStore clientIdStore;
	private final Context context;
	private final SsdpTask ssdpTask;
	private final NsdTask nsdTask;
	private final HTTPDeviceDiscoveryTask httpTask;
	private final Map<String,String> customParams;

	public StatusFetchTask(Context context, RealtimeClient client,
			ScanConfig config,ClientIdStore clientIdStore, SsdpTask ssdpTask, 
			NsdTask nsdTask, HTTPDeviceDiscoveryTask httpTask, Map<String,String> customParams) {

		super(context, client, "StatusObjectFetchTask");
		this.context = context;
		this.client = client;
		this.config = config;
		this.customParams = customParams;
		this.clientIdStore = clientIdStore;
		this.ssdpTask = ssdpTask;
		this.nsdTask = nsdTask;
		this.httpTask = httpTask;
	}

	/**
	 * Keyed by host, then by target key, and both levels are TreeMaps. URLs are therefore built
	 * and fetched in sorted host order, then sorted key order, and that order decides which
	 * responses' variables exist when a later request on the same host is built. A host found by
	 * several discovery sources merges into one entry, and a later putAll replaces a target with
	 * the same key.
	 */
	SortedMap<String,SortedMap<String,ServiceConfig>> hostResults = new TreeMap<String,SortedMap<String,ServiceConfig>>();

	/**
	 * Flattens an array into variables, naming each element prefix_index. For example, prefix dev
	 * and [5, {"a":1}] give dev_0=5 and dev_1_a=1. An element that throws JSONException is dropped
	 * without notice.
	 */
	private void walkJsonArray(String prefix, JSONArray arr, Map<String,String> variables) {
		for (int i = 0; i < arr.length(); i++) {
			try {
				Object val = arr.get(i);
				// val.equals(null) also skips org.json's JSONObject.NULL, which reports itself
				// equal to null.
				if (val == null || val.equals(null)) continue;
				if (val instanceof JSONObject) walkJsonObject(prefix + "_" + i, (JSONObject)val, variables);
				else if (val instanceof JSONArray) walkJsonArray(prefix + "_" + i, (JSONArray)val, variables);
				else variables.put(prefix + "_" + i, "" + val);
			} catch (JSONException e) {
			}
		}		
	}


	/**
	 * Flattens an object in the same way, joining keys with underscores. For example, prefix info
	 * and {"id":"x","ips":["a"]} give info_id=x and info_ips_0=a. An existing variable with the
	 * same name is overwritten.
	 */
	private void walkJsonObject(String prefix, JSONObject json, Map<String,String> variables) {

		Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			String key;
			try {
				key = iterator.next();
				Object val = json.get(key);
				if (val == null || val.equals(null)) continue;
				if (val instanceof JSONObject) walkJsonObject(prefix + "_" + key,  (JSONObject)val, variables);
				else if (val instanceof JSONArray) walkJsonArray(prefix + "_" + key, (JSONArray)val, variables);
				else variables.put(prefix + "_" + key, "" + val);
			} catch (JSONException e) {
			}

		}
	}

	/**
	 * Replaces every %name% with that variable's value. For example, "Bearer %auth_token%" with
	 * auth_token=abc becomes "Bearer abc". A placeholder with no matching variable is left as it
	 * is, and a null body returns null.
	 */
	private static String substitutePlaceholders(String body, Map<String,String> variables) {
		if (body == null) return null;
		for (String key: variables.keySet()) {
			body = body.replace("%" + key + "%", variables.get(key));
		}
		return body;
	}

	@Override
	protected void performWork() {
		Logger.info("StatusObjectFetchTask", "onConnected");
		// The queue lives from here until fetchNext finishes the task.
		requestQueue = Volley.newRequestQueue(context, new ContextHttpStack(context));

		// Custom parameters are reported straight away as status objects of type custom, tagged
		// with their key, and no request is made for them.
		if (customParams != null) {
			for (String key: customParams.keySet()) {
				getRealtimeClient().reportStatusObject("custom", customParams.get(key), key);
			}
		}


		// ------------------------------------------------
		// SSDP
		// ------------------------------------------------
		if (ssdpTask != null && ssdpTask.getDevices() != null) {
			for (SsdpResponse response: ssdpTask.getDevices()) {

				// A device matches when its description XML passes a target's SSDP filter. The
				// host comes from its location URL, so a malformed location skips the device.
				Map<String,ServiceConfig> matchingEntityQueries = config.getStatusObjectTargets().getServicesBySsdpFilter(response.xml);
				if (matchingEntityQueries.size() > 0) {
					try {
						URL url = new URL(response.location);

						SortedMap<String,ServiceConfig> existing= hostResults.get(url.getHost());

						if (existing == null) {
							existing = new TreeMap<String,ServiceConfig>();
							hostResults.put(url.getHost(),existing);
						}

						existing.putAll(matchingEntityQueries);

					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}

			}
		}

		// ------------------------------------------------
		// SERVICE DISCOVERY
		// ------------------------------------------------

		if (nsdTask != null && nsdTask.getResolvedServices() != null) {
			for (NsdService service: nsdTask.getResolvedServices()) {

				// NSD services match by service type and are grouped under the resolved host as
				// given.
				Map<String,ServiceConfig> matchingEntityQueries = config.getStatusObjectTargets().getServicesByNsdFilter(service.serviceType);
				if (matchingEntityQueries.size() > 0) {

					SortedMap<String,ServiceConfig> existing= hostResults.get(service.host);
					if (existing == null) {
						existing = new TreeMap<String,ServiceConfig>();
						hostResults.put(service.host,existing);
					}

					existing.putAll(matchingEntityQueries);
				}

			}

		}

		// ------------------------------------------------
		// HTTP Device Discovery
		// ------------------------------------------------

		if (httpTask  != null) {
			List<HttpDevice> devices = httpTask.getDevices();

			// Every HTTP-discovered device gets every HTTP-discoverable target; no per-device
			// filter is applied.
			Map<String,ServiceConfig> matchingEntityQueries = config.getStatusObjectTargets().getHttpDiscoverableServices();
			if (matchingEntityQueries.size() > 0) {
				for (HttpDevice device: devices) {

					SortedMap<String,ServiceConfig> existing= hostResults.get(device.address);

					if (existing == null) {
						existing = new TreeMap<String,ServiceConfig>();
						hostResults.put(device.address,existing);
					}

					existing.putAll(matchingEntityQueries);
				}
			}
		}

		List<String> urls = new ArrayList<String>();
		Set<String> retries = new HashSet<String>();
		for (String host: hostResults.keySet()) {
			Map<String,ServiceConfig> hostObjects = hostResults.get(host);
			for (String key: hostObjects.keySet()) {
				ServiceConfig serviceConfig = hostObjects.get(key);
				String prefix = serviceConfig.prefix;
				if (prefix == null) prefix = "http://";
				String port = serviceConfig.port;
				if (port == null || port.equalsIgnoreCase("")) port = "80";
				else port = serviceConfig.port;
				String path = serviceConfig.path;
				if (path == null) path = "";
				String url = String.format("%s%s:%s%s", prefix, host, port, path);
				urls.add(url);

				// A URL is fetched a second time only when retry is enabled in the config and its
				// target asks for it. This happens whether or not the first fetch succeeded.
				if (config.isStatusObjectFetchTaskRetryEnabled() && serviceConfig.retryAfter60Seconds) {
					retries.add(url);
				}

				// Targets that build the same URL collect their keys here, and each response is
				// reported under every key. The URL is still queued once per target, while the
				// headers, body and urlKeyMap entry keep the last target's values.
				Set<String> urlKeys = urlTags.get(url);
				if (urlKeys == null) {
					urlKeys = new HashSet<String>();
					urlTags.put(url, urlKeys);
				}

				Map<String,String> headers = new HashMap<String,String>();
				// Stored without substitution, because fetchNext copies these before filling
				// placeholders, so the retry round sees the templates again.
				headers.putAll(serviceConfig.headers);
				urlHeaders.put(url, headers);

				if (serviceConfig.body != null) urlBodies.put(url, serviceConfig.body);


				urlKeys.add(key);
				urlKeyMap.put(url, key);

				urlHostMap.put(url, host);

				// Each host gets a variable map here, so fetchNext always finds one and responses
				// have somewhere to write.
				if (!hostVariables.containsKey(host)) hostVariables.put(host, new HashMap<String,String>());

			}
		}

		pendingUrls.addAll(urls);
		retryUrls.addAll(retries);

		fetchNext();

	}


	/**
	 * URLs still to fetch; fetchNext takes them from the front.
	 */
	private final ArrayList<String> pendingUrls = new ArrayList<String>();
	/**
	 * URLs moved into pendingUrls, one time only, when it first runs empty.
	 */
	private final ArrayList<String> retryUrls = new ArrayList<String>();
	/**
	 * Target keys under which each URL's response is reported.
	 */
	private final Map<String,Set<String>> urlTags = new HashMap<String,Set<String>>();

	private final Map<String,Map<String,String>> urlHeaders = new HashMap<String,Map<String,String>>();
	private final Map<String,String> urlBodies = new HashMap<String,String>();
	/**
	 * Prefix used when flattening a URL's JSON response into host variables.
	 */
	private final Map<String,String> urlKeyMap = new HashMap<String,String>();
	private final Map<String,String> urlHostMap = new HashMap<String,String>();
	/**
	 * Per-host variables collected from JSON responses and used to fill placeholders in later
	 * requests to that host.
	 */
	private final Map<String,Map<String,String>> hostVariables = new HashMap<String,Map<String,String>>();

	/**
	 * Created in performWork and stopped by fetchNext when the task ends, whether it completes or
	 * is cancelled.
	 */
	private RequestQueue requestQueue;


	/**
	 * Runs one step of the sequential fetch. It starts at most one request, and that request's
	 * listener calls it again.
	 */
	void fetchNext() {

		// Cancellation is checked before every request; it stops the queue and finishes with
		// false.
		if (isCancelled()) {
			requestQueue.stop();
			finish(false);
			return;
		}

		if (pendingUrls.size() == 0) {
			if (retryUrls.size() > 0) {

				// Clearing retryUrls here allows exactly one retry round. The delayed call resumes
				// fetching after 60 seconds.
				pendingUrls.addAll(retryUrls);
				retryUrls.clear();
				// The no-argument Handler binds to the current thread's Looper, so fetchNext must
				// first run on a thread that has one.
				android.os.Handler mainHandler = new android.os.Handler();
				mainHandler.postDelayed(new SafeRunnable(){
					@Override
					public void execute() {
						fetchNext();
					}
				}, 60 * 1000);
			} else {
				requestQueue.stop();
				finish(true);
			}
			return;
		}



		final String url = pendingUrls.get(0);
		pendingUrls.remove(0);
		final String host = urlHostMap.get(url);
		final Map<String,String> hostVariableMap = hostVariables.get(host);
		final Map<String,String> headers = new HashMap<String,String>();
		// Copied so that substitution never changes the stored header templates.
		headers.putAll(urlHeaders.get(url));

		// perform variable substitutions on headers here...
		for (String name: headers.keySet()) {
			String value = headers.get(name);
			value = substitutePlaceholders(value, hostVariableMap);
			headers.put(name, value);
		}
		// request body, if any
		final String body = substitutePlaceholders(urlBodies.get(url), hostVariableMap);
		
		int method = Method.GET;
		// A body, after substitution, makes this a POST; no body means GET.
		if (body != null) {
			method = Method.POST;
			// Content-Length counts the UTF-8 bytes that getBody sends.
			headers.put("Content-Length", new Integer(body.getBytes(StandardCharsets.UTF_8).length).toString());
		}
		
		final String key = urlKeyMap.get(url);

		// Performs the POST or GET
		// note that the body will be null (indicating a GET) or else it will be a string value (indicating a POST)
		StringRequest request = new StringRequest(method, url, new Listener<String>(){
			@Override
			public void onResponse(String response) {
				Logger.info("StatusObjectFetchTask", "Hit for: " + url);
				// Holds the task's lock while reading urlTags and writing into the host's
				// variables.
				synchronized(StatusFetchTask.this) {
					Logger.verbose("StatusObjectFetchTask", "response", response);
					// When cancelled, nothing is reported; the fetchNext call then stops the queue
					// and finishes with false.
					if (isCancelled()) {
						fetchNext();
						return;
					}

					Set<String> logicalTags = urlTags.get(url);
					for (String logicalKey: logicalTags) {
						getRealtimeClient().reportStatusObject(logicalKey, response, url);
					} // for each defined logical key

					try {
						// The response is tried as an object and then as an array. At most one
						// parse succeeds, and a non-JSON response adds no variables.
						JSONObject json = new JSONObject(response);
						walkJsonObject(key, json, hostVariableMap);
					} catch (Exception e) {
						// just didnt parse right
					}

					try {
						JSONArray json = new JSONArray(response);
						walkJsonArray(key, json, hostVariableMap);
					} catch (Exception e) {
						// just didnt parse right
					}


					fetchNext();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.info("StatusObjectFetchTask", "Error for: " + url);
				synchronized(StatusFetchTask.this) {
					// A failed request reports nothing; fetching just moves on to the next URL.
					fetchNext();
				}
			}}) {

			// sends the substituted body, if any
			@Override
			public byte[] getBody() {
				try {
					// Sends the substituted body as UTF-8, which matches the Content-Length
					// computed above. A GET sends no body.
					return body == null ? null : body.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					return null;
				}
			}
			
			// adds the headers calculated for this request from the config
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Configured headers are laid over Volley's defaults, so a configured header
				// replaces a default with the same name.
				Map<String, String> copy = new HashMap<String, String>(super.getHeaders());
				copy.putAll(headers);
				return copy;
			}

		}; // StringRequest

		// A 10-second timeout with zero retries, so each failure reaches the error listener once
		// and the chain continues.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		requestQueue.add(request);
		

	}



}
