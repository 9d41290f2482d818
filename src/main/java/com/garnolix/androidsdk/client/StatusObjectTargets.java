package com.garnolix.androidsdk.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where to fetch device "status objects", from the config keys "statusObjectTargets" and
 * "clientStatusObjectTargets". Each entry is keyed by its logical name:
 * {"name": {"ssdpType", "ssdpFilter" (regex on the SSDP description), "nsdType",
 * "httpDiscoverable", "prefix", "port", "path", "headers": {}, "body", "retryAfter60Seconds"}}.
 */
public class StatusObjectTargets {

    /**
     * How to fetch one status object from a matched host. A null body means GET.
     */
    public static class ServiceConfig {
        public String prefix;
        public String port;
        public String path;
        public String body;
        public Map<String, String> headers = new HashMap<>();
        public boolean retryAfter60Seconds;

        String ssdpType;
        Pattern ssdpFilter;
        String nsdType;
        boolean httpDiscoverable;
    }

    private final Map<String, ServiceConfig> services = new LinkedHashMap<>();

    /**
     * Adds the entries of one config object; an entry under a name already loaded replaces it.
     */
    public void load(JSONObject targets) throws JSONException {
        Iterator<String> names = targets.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject entry = targets.getJSONObject(name);
            ServiceConfig service = new ServiceConfig();
            service.prefix = entry.has("prefix") ? entry.getString("prefix") : null;
            service.port = entry.has("port") ? entry.getString("port") : null;
            service.path = entry.has("path") ? entry.getString("path") : null;
            service.body = entry.has("body") ? entry.getString("body") : null;
            service.retryAfter60Seconds = entry.optBoolean("retryAfter60Seconds");
            JSONObject headers = entry.optJSONObject("headers");
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    service.headers.put(key, headers.getString(key));
                }
            }
            service.ssdpType = entry.has("ssdpType") ? entry.getString("ssdpType") : null;
            service.ssdpFilter = entry.has("ssdpFilter") ? Pattern.compile(entry.getString("ssdpFilter")) : null;
            service.nsdType = entry.has("nsdType") ? entry.getString("nsdType") : null;
            service.httpDiscoverable = entry.optBoolean("httpDiscoverable");
            services.put(name, service);
        }
    }

    public Collection<String> getSsdpTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (ServiceConfig service : services.values()) {
            if (service.ssdpType != null) types.add(service.ssdpType);
        }
        return types;
    }

    public Collection<String> getNsdTypes() {
        Set<String> types = new LinkedHashSet<>();
        for (ServiceConfig service : services.values()) {
            if (service.nsdType != null) types.add(service.nsdType);
        }
        return types;
    }

    /**
     * The services whose ssdpFilter is found in the device's SSDP description.
     */
    public Map<String, ServiceConfig> getServicesBySsdpFilter(String ssdpXml) {
        Map<String, ServiceConfig> matches = new HashMap<>();
        for (Map.Entry<String, ServiceConfig> entry : services.entrySet()) {
            Pattern filter = entry.getValue().ssdpFilter;
            if (filter != null && ssdpXml != null && filter.matcher(ssdpXml).find()) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        return matches;
    }

    /**
     * The services announced under the given NSD service type.
     */
    public Map<String, ServiceConfig> getServicesByNsdFilter(String serviceType) {
        Map<String, ServiceConfig> matches = new HashMap<>();
        for (Map.Entry<String, ServiceConfig> entry : services.entrySet()) {
            if (serviceType != null && serviceType.equals(entry.getValue().nsdType)) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        return matches;
    }

    /**
     * The services fetched from every device that HTTP device discovery found.
     */
    public Map<String, ServiceConfig> getHttpDiscoverableServices() {
        Map<String, ServiceConfig> matches = new HashMap<>();
        for (Map.Entry<String, ServiceConfig> entry : services.entrySet()) {
            if (entry.getValue().httpDiscoverable) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        return matches;
    }
}
