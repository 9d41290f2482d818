/*
 * Holds the settings for a network scan: the field defaults, plus the SSDP search targets that the
 * constructor seeds, are updated by applyConfig from a JSON object. Scalar keys are read with opt
 * calls that fall back to the current value, so absent keys leave settings untouched and repeated
 * calls layer on one another. Most collections are appended to, while the connectivity-check and
 * DNS-lookup lists are rebuilt when their keys are present. Android-prefixed switch keys are read
 * after the generic ones and win. A nested quickScanConfig object is kept so
 * reapplyQuickScanConfig can layer it on later, and the getters return the live fields rather than
 * copies.
 */
package com.garnolix.androidsdk.client;

import com.garnolix.androidsdk.helpers.PingTargetResolver;
import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.androidsdk.helpers.SpeedTester;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the constructor's SSDP seeds, only applyConfig writes the fields below, and the
 * getters return them directly, so a caller that changes a returned collection changes this
 * configuration.
 */
public class ScanConfig {

    /**
     * Task switches. Each keeps its default until applyConfig finds a key for it. Most are read
     * twice, first from a generic key and then from an android-prefixed key, so the prefixed value
     * wins when both are present; selfHelpEnabled, routerDetailsTaskEnabled and
     * locationTaskEnabled are read only from their generic keys.
     */
    private boolean routerDetailsTaskEnabled = true;
    /**
     * Only selfHelpEnabled, udpSessionTimeoutCheckEnabled, mtrTaskEnabled and locationTaskEnabled
     * start off; every other switch starts on.
     */
    private boolean selfHelpEnabled = false;
    private boolean speedTestEnabled = true;
    private boolean pingBlasterEnabled = true;
    private boolean identifyEnabled = true;
    private boolean dnsEnabled = true;
    private boolean dnsQueryEnabled = true;
    private boolean connectivityCheckEnabled = true;
    private boolean tracerouteEnabled = true;
    private boolean wifiInformationEnabled = true;
    private boolean ssdpEnabled = true;
    private boolean nsdEnabled = true;
    private boolean httpDeviceDiscoveryEnabled = true;
    private boolean arpDiscoveryEnabled = true;
    /**
     * Both keys that set this end in 3 (arpHostnameQueryEnabled3 and
     * androidARPHostnameQueryEnabled3), so a config spelled like the field name does not reach it.
     */
    private boolean arpHostnameQueryEnabled = true;
    private boolean routerHttpEnabled = true;
    private boolean statusObjectFetchEnabled = true;
    private boolean wanSoapTaskEnabled = true;
    private boolean localDevicePingBlasterEnabled = true;
    private boolean tcpPortCheckEnabled = true;
    private boolean udpPortCheckEnabled = true;
    private boolean udpSessionTimeoutCheckEnabled = false;
    private boolean mtrTaskEnabled = false;
    private boolean networkMapTracerouteEnabled = true;
    private boolean broadcastDiscoveryEnabled = true;
    /**
     * Set once, late in applyConfig, through a nested fallback: the android key is checked first,
     * then the generic key, then this current value.
     */
    private boolean hnapInformationTaskEnabled = true;
    private boolean locationTaskEnabled = false;

    /**
     * Both privacy switches come from same-named keys and are only exposed through getters;
     * nothing in this class strips data itself.
     */
    private boolean stripPii = false;
    private boolean stripPiiAllowPrivateIps = false;

    private boolean showDebugToastMessages = false;

    /**
     * Appended on every applyConfig call. When the tracerouteList key is absent the current
     * hostname is appended instead, so two calls without that key add the hostname twice.
     */
    private List<String> tracerouteList = new ArrayList();
    /**
     * Rebuilt from dnsLookupList when that key exists; otherwise one lookup for hostname is added,
     * and only while the list is still empty.
     */
    private List<DnsLookup> dnsLookups = new ArrayList();
    /**
     * Each single-target DNS setting is replaced only by its own key; the key for dnsUrlToResolve
     * is spelled dnsURLToResolve.
     */
    private String dnsServer = ServerSetting.host("8.8.8.8");
    private String dnsUrlToResolve = "1234.netcheck.example";
    private String dnsExpectedResult = "203.0.113.4";
    /**
     * Replaced by a fresh list whenever connectivityChecks is present, so a later config overrides
     * an earlier one instead of extending it.
     */
    private List<ConnectivityCheck> connectivityChecks = new ArrayList();

    private int connectivityCheckTimeoutMillis = 5000;
    private int connectivityCheckRetries = 1;
    /**
     * Seeded with seven targets by the constructor. applyConfig only adds, so configured targets
     * extend the seeds, and a target listed again is stored once.
     */
    private Set<String> ssdpSearchTargets = new HashSet();

    /**
     * Configs can only grow these string sets. A value that appears twice, or in two configs, is
     * kept once, and nothing clears them.
     */
    private Set<String> localDevicePingBlasterSearchStrings = new HashSet();
    private Set<String> nsdServiceTypes = new HashSet();
    private Set<String> nsdAcceptedServiceNameFilters = new HashSet();
    private Set<String> arpPrefixFilters = new HashSet();
    private int arpPingTimeoutMillis = 100;
    private int arpMaxRuntimeMillis = 10000;
    private int nsdDiscoveryTaskTimeoutMillis = 10000;
    private boolean nsdDiscoveryTaskUseNewMethod = false;
    private int nsdTaskTimeoutMillis = 20000;
    private boolean nsdTaskRunTwice = true;
    private int ssdpQueryTaskMaxScanTimeMillis = 90000;
    private int ssdpQueryTaskMaxFetchTimeMillis = 15000;
    /**
     * Filled from the first hostname key found, in the order pingBlasterTaskHostnameListNew,
     * pingBlasterTaskHostnameList, pingBlasterTaskHostname. The default host is added only when
     * none of these keys is present and the list is still empty.
     */
    private List<String> pingBlasterTaskHostnames = new ArrayList();
    private int pingBlasterTaskMaxMillis = 180000;
    private int pingBlasterTaskMinPings = 200;
    private int pingBlasterTaskMaxPings = 500;
    private int pingBlasterTaskTimeoutSeconds = 3;
    private int pingBlasterTaskDelayMillis = 50;
    private int pingBlasterProgressGroup = 15;

    /**
     * Reassigned at the end of every applyConfig call from one of the next two fields, after its
     * own key has been read. With defaults it becomes 60000 when HTTP discovery is on and a regex
     * is set, otherwise 120000.
     */
    private int localDevicePingBlasterTaskMaxMillis = 60000;
    private int localDevicePingBlasterTaskMaxWithHttpDeviceDiscoveryMillis = 60000;
    private int localDevicePingBlasterTaskMaxWithoutHttpDeviceDiscoveryMillis = 120000;
    private int localDevicePingBlasterTaskMinPings = 50;
    private int localDevicePingBlasterTaskMaxPings = 150;
    private int localDevicePingBlasterTaskTimeoutSeconds = 3;
    private int localDevicePingBlasterTaskDelayMillis = 50;
    private int localDevicePingBlasterTaskTargetsPerBatch = 6;
    private boolean localDevicePingBlasterPingGateway = true;
    private boolean localDevicePingBlasterTcpPingEnabled = false;
    private int wifiInformationTaskTimeoutMillis = 60000;
    private int wifiInformationTaskScanDelayMillis = 30000;
    private int tracerouteTaskMaxHops = 30;
    /**
     * Read from the key tracerouteTaskTimeoutMillisV2, not from a key named after the field.
     */
    private int tracerouteTaskTimeoutMillis = 10000;
    private int tracerouteRetryDelayMillis = 2000;
    private int tracerouteCount = 5;
    private int tracerouteMaxConcurrent = 5;
    private String httpDeviceDiscoveryPrefix = "http://";
    private String httpDeviceDiscoveryPath = "/";
    /**
     * Stays null unless a config supplies a regex. A non-null value is one of the two conditions
     * that select the shorter local ping limit.
     */
    private String httpDeviceDiscoveryRegex = null;
    /**
     * Held as a double because it is read with optDouble, so fractional milliseconds survive the
     * config.
     */
    private double httpDeviceDiscoveryTimeoutMillis = 1000;
    /**
     * Port sets filled from the tcpPortsToCheck and udpPortsToCheck arrays. They only grow, and a
     * repeated port is kept once.
     */
    private Set<Integer> tcpPortsToCheck = new HashSet();
    private Set<Integer> udpPortsToCheck = new HashSet();
    private int tcpPortCheckTaskMaxTimeMillis = 240000;
    private int udpPortCheckTaskMaxTimeMillis = 240000;
    private int speedTestMaxTimeMillis = 45000;
    private int wanSoapMaxQueries = 6;
    private int wanSoapQueryDelayMillis = 15000;
    private int wanSoapTaskInitialDelayMillis = 0;
    /**
     * A single instance that both the statusObjectTargets and clientStatusObjectTargets keys load
     * into.
     */
    private StatusObjectTargets statusObjectTargets = new StatusObjectTargets();
    private boolean statusObjectFetchTaskRetryEnabled = true;
    private boolean pingAllDevicesOnLan = false;
    /**
     * NetworkMapTraceroute does not override equals or hashCode, so this set compares by identity,
     * and the same JSON entry loaded by two calls is stored twice.
     */
    private Set<NetworkMapTraceroute> networkMapTraceroutes = new HashSet();
    private List<BroadcastDiscovery> broadcastDiscoveryDefinitions = new ArrayList();
    /**
     * Holds only entries whose port is positive and whose identifier is non-empty; others are
     * dropped while parsing.
     */
    private List<TcpDeviceIdentification> tcpDeviceIdentifications = new ArrayList();
    private int tcpDeviceIdentificationTimeoutMillis = 1000;

    /**
     * HNAP strings are appended in array order on each call and never cleared.
     */
    private List<String> hnapAuthCombos = new ArrayList();
    private List<String> hnapMethods = new ArrayList();
    private int hnapTimeoutMillis = 25000;
    private int hnapHttpTimeoutMillis = 4000;

    private List<SpeedTester.Server> customSpeedTestServers = new ArrayList();
    /**
     * Reset on every applyConfig call, because optString without a fallback returns an empty
     * string when the key is absent.
     */
    private String analysisDebugString = "";

    private int udpSessionTimeoutMaxTimeoutMillis = 180000;
    private int udpSessionTimeoutFirstInterval = 1;
    private int udpSessionTimeoutSecondInterval = 10;
    private int udpSessionTimeoutDividingValue = 60;
    private int udpSessionTimeoutEarlyTerminationCount = 20;

    /**
     * Changed only when maxScanTimeMillis is present in the config, unlike the opt reads that fall
     * back to the current value.
     */
    private int maxScanTimeMillis = 270000;

    private boolean dynamicPingBlasterTargetResolverEnabled = false;
    /**
     * Built by PingTargetResolver.RequestConfig.fromJson; entries for which it returns null are
     * skipped.
     */
    private List<PingTargetResolver.RequestConfig> dynamicPingBlasterTargetResolverConfigs = new ArrayList();

    /**
     * Replaced on every applyConfig call by that config's nested quickScanConfig object, or by
     * null when it has none.
     */
    private JSONObject quickScanConfig;
    /**
     * Null until a config supplies hostname. applyConfig uses it as the fallback DNS lookup target
     * and traceroute target.
     */
    private String hostname;



    /**
     * Seeds the SSDP search targets before any config is applied, so they are always present in
     * the query targets, whatever a config adds.
     */
    public ScanConfig() {
        ssdpSearchTargets.add("urn:schemas-upnp-org:device:InternetGatewayDevice:1");
        ssdpSearchTargets.add("urn:schemas-upnp-org:device:InternetGatewayDevice:2");
        ssdpSearchTargets.add("urn:dslforum-org:device:InternetGatewayDevice:1");
        ssdpSearchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
        ssdpSearchTargets.add("urn:schemas-upnp-org:device:WLANAccessPointDevice:1");
        ssdpSearchTargets.add("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1");
        ssdpSearchTargets.add("ssdp:all");
    }

    /**
     * A non-static inner class, so each instance holds a reference to its ScanConfig. ip, name and
     * ttl all come from required JSON fields.
     */
    public class NetworkMapTraceroute {
        public String ip;
        public String name;
        public int ttl;

        NetworkMapTraceroute(String ip, String name, int ttl){
            this.ip = ip;
            this.name = name;
            this.ttl = ttl;
        }
    }

    /**
     * reverseMatch and customServer are null when a dnsLookupList entry omits them, and both are
     * null for the lookup built from hostname.
     */
    public class DnsLookup {
        public final String hostname;
        public final String reverseMatch;
        public final String customServer;

        public DnsLookup(String hostname, String reverseMatch, String customServer) {
            this.hostname = hostname;
            this.reverseMatch = reverseMatch;
            this.customServer = customServer;
        }
    }

    /**
     * A URL check with a match string. location and url are required in JSON; successMatch is
     * optional.
     */
    public class ConnectivityCheck {

        public final String location;
        public final String url;
        public final String successMatch;

        ConnectivityCheck(String location, String url, String successMatch){
            this.location = location;
            this.url = url;
            // A null successMatch is replaced by "netcheck", so an entry without that key still
            // gets a non-null match string.
            if(successMatch != null) {
                this.successMatch = successMatch;
            } else {
                this.successMatch = "netcheck";
            }
        }
    }

    /**
     * Built only for entries with a positive port and a non-empty identifier; the field default of
     * 0 is always overwritten by the constructor.
     */
    public class TcpDeviceIdentification {
        public int port = 0;
        public String identifier;

        TcpDeviceIdentification (int port, String identifier){
            this.port = port;
            this.identifier = identifier;
        }
    }

    /**
     * The field initializers are always overwritten by the constructor, so the defaults that take
     * effect are the fallbacks passed in applyConfig. The message and match strings are kept as
     * Base64 text.
     */
    public class BroadcastDiscovery {
        public int sourcePort = 0;
        public boolean reusePort = false;
        public int destinationPort = 0;
        public String base64Message = "";
        public String base64ResponseMatch  = "";
        public int sendIntervalMillis =  1000;
        public int timeoutMillis = 5000;

        BroadcastDiscovery(int sourcePort, boolean reusePort, int destinationPort, String base64Message, String base64ResponseMatch, int sendIntervalMillis, int timeoutMillis) {
            this.sourcePort = sourcePort;
            this.reusePort = reusePort;
            this.destinationPort = destinationPort;
            this.base64Message = base64Message;
            this.base64ResponseMatch = base64ResponseMatch;
            this.sendIntervalMillis =  sendIntervalMillis;
            this.timeoutMillis = timeoutMillis;
        }
    }

    public boolean isLocalDevicePingBlasterTcpPingEnabled() {
        return localDevicePingBlasterTcpPingEnabled;
    }

    public boolean isDnsQueryEnabled() {
        return dnsQueryEnabled;
    }

    public int getLocalDevicePingBlasterTaskDelayMillis() {
        return localDevicePingBlasterTaskDelayMillis;
    }

    public boolean isDynamicPingBlasterTargetResolverEnabled() {
        return dynamicPingBlasterTargetResolverEnabled;
    }

    /**
     * Returns the limit chosen at the end of applyConfig, not the raw
     * localDevicePingBlasterTaskMaxMillis key.
     */
    public int getLocalDevicePingBlasterTaskMaxMillis() {
        return localDevicePingBlasterTaskMaxMillis;
    }

    public boolean isHnapInformationTaskEnabled() {
        return hnapInformationTaskEnabled;
    }

    public int getLocalDevicePingBlasterTaskMaxPings() {
        return localDevicePingBlasterTaskMaxPings;
    }

    public boolean isHttpDeviceDiscoveryEnabled() {
        return httpDeviceDiscoveryEnabled;
    }

    public int getLocalDevicePingBlasterTaskMinPings() {
        return localDevicePingBlasterTaskMinPings;
    }

    public boolean isIdentifyEnabled() {
        return identifyEnabled;
    }

    public Set<String> getLocalDevicePingBlasterSearchStrings() { return localDevicePingBlasterSearchStrings; }

    public boolean isLocalDevicePingBlasterEnabled() {
        return localDevicePingBlasterEnabled;
    }

    public int getLocalDevicePingBlasterTaskTargetsPerBatch() { return localDevicePingBlasterTaskTargetsPerBatch; }

    public boolean isLocationTaskEnabled() {
        return locationTaskEnabled;
    }

    public int getLocalDevicePingBlasterTaskTimeoutSeconds() {
        return localDevicePingBlasterTaskTimeoutSeconds;
    }

    public boolean isMtrTaskEnabled() {
        return mtrTaskEnabled;
    }

    public int getTracerouteMaxConcurrent() {
        return tracerouteMaxConcurrent;
    }

    public boolean isNetworkMapTracerouteEnabled() {
        return networkMapTracerouteEnabled;
    }

    public int getMaxScanTimeMillis() {
        return maxScanTimeMillis;
    }

    public boolean isNsdEnabled() {
        return nsdEnabled;
    }

    public Set<NetworkMapTraceroute> getNetworkMapTraceroutes() {
        return networkMapTraceroutes;
    }

    public boolean isPingBlasterEnabled() {
        return pingBlasterEnabled;
    }

    /**
     * Returns the set filled from nsdAcceptedServiceNameFilterList.
     */
    public Set<String> getNsdServiceNameFilters() {
        return nsdAcceptedServiceNameFilters;
    }

    public boolean isRouterDetailsTaskEnabled() {
        return routerDetailsTaskEnabled;
    }

    public int getNsdDiscoveryTaskTimeoutMillis() {
        return nsdDiscoveryTaskTimeoutMillis;
    }

    public boolean isRouterHttpEnabled() {
        return routerHttpEnabled;
    }

    /**
     * Returns a boxed Boolean made from the primitive field, so it is never null.
     */
    public Boolean getNsdDiscoveryTaskUseNewMethod() {
        return nsdDiscoveryTaskUseNewMethod;
    }

    public boolean isSsdpEnabled() {
        return ssdpEnabled;
    }

    public boolean isNsdTaskRunTwice() {
        return nsdTaskRunTwice;
    }

    public boolean isSelfHelpEnabled() {
        return selfHelpEnabled;
    }

    public Set<String> getNsdServiceTypes() {
        return nsdServiceTypes;
    }

    public boolean isSpeedTestEnabled() {
        return speedTestEnabled;
    }

    public int getNsdTaskTimeoutMillis() {
        return nsdTaskTimeoutMillis;
    }

    public boolean isStatusObjectFetchEnabled() {
        return statusObjectFetchEnabled;
    }

    public boolean isStatusObjectFetchTaskRetryEnabled() {
        return statusObjectFetchTaskRetryEnabled;
    }

    public int getPingBlasterTaskDelayMillis() {
        return pingBlasterTaskDelayMillis;
    }

    public List<String> getPingBlasterTaskHostnames() {
        return pingBlasterTaskHostnames;
    }

    public boolean isTcpPortCheckEnabled() {
        return tcpPortCheckEnabled;
    }

    public int getPingBlasterTaskMaxMillis() {
        return pingBlasterTaskMaxMillis;
    }

    public boolean isTracerouteEnabled() {
        return tracerouteEnabled;
    }

    public int getPingBlasterTaskMaxPings() {
        return pingBlasterTaskMaxPings;
    }

    public boolean isUdpPortCheckEnabled() {
        return udpPortCheckEnabled;
    }

    public int getPingBlasterTaskMinPings() {
        return pingBlasterTaskMinPings;
    }

    public boolean isUdpSessionTimeoutCheckEnabled() {
        return udpSessionTimeoutCheckEnabled;
    }

    public int getPingBlasterTaskTimeoutSeconds() {
        return pingBlasterTaskTimeoutSeconds;
    }

    public boolean isWanSoapTaskEnabled() {
        return wanSoapTaskEnabled;
    }

    public int getSsdpQueryTaskMaxFetchTimeMillis() {
        return ssdpQueryTaskMaxFetchTimeMillis;
    }

    public boolean isWifiInformationEnabled() {
        return wifiInformationEnabled;
    }

    public int getSsdpQueryTaskMaxScanTimeMillis() {
        return ssdpQueryTaskMaxScanTimeMillis;
    }

    public boolean isPingAllDevicesOnLan() {
        return pingAllDevicesOnLan;
    }

    /**
     * Returns the constructor's seven seeds together with any targets added by configs.
     */
    public Set<String> getSsdpQueryTargets() {
        return ssdpSearchTargets;
    }

    public boolean isStripPii() {
        return stripPii;
    }

    /**
     * Merges one JSON config into the current settings. Absent keys keep current values. A JSON
     * error in a list stops that list only, and the entries read before the bad element stay. Some
     * sections print the stack trace and others drop the error silently; in both cases the rest of
     * the method still runs.
     */
    public void applyConfig(JSONObject config){
        // A null config leaves every setting as it is, including quickScanConfig.
        if(config == null){
            return;
        }
        // optJSONObject returns null when the key is absent or is not an object, which disables a
        // later reapplyQuickScanConfig.
        quickScanConfig = config.optJSONObject("quickScanConfig");
        selfHelpEnabled = config.optBoolean("selfHelpEnabled", selfHelpEnabled);
        // If the key exists but is not an array, getJSONArray throws and no string is added; a
        // non-string element ends the loop after the earlier ones were added.
        if (config.has("localDevicePingBlasterTaskSearchStringList")){
            try {
                JSONArray stringList = config.getJSONArray("localDevicePingBlasterTaskSearchStringList");
                for (int i = 0; i < stringList.length(); i++){
                    localDevicePingBlasterSearchStrings.add(stringList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("ssdpQueryTaskSearchTargetList")){
            try {
                JSONArray targetList = config.getJSONArray("ssdpQueryTaskSearchTargetList");
                for (int i = 0; i < targetList.length();i++){
                    ssdpSearchTargets.add(targetList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("connectivityChecks")){
            try {
                // Cleared before parsing, so an array that fails at its first element leaves the
                // list empty instead of keeping the old checks.
                connectivityChecks = new ArrayList();
                JSONArray checkList = config.getJSONArray("connectivityChecks");
                for (int i = 0; i < checkList.length(); i++){
                    JSONObject check = checkList.getJSONObject(i);
                    // getString makes location and url mandatory; a missing one throws and ends
                    // the loop. optString with a null fallback passes null for a missing
                    // successMatch.
                    ConnectivityCheck connectivityCheck = new ConnectivityCheck(check.getString("location"), check.getString("url"), check.optString("successMatch", null));
                    connectivityChecks.add(connectivityCheck);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        connectivityCheckTimeoutMillis = config.optInt("connectivityCheckTimeoutMillis", connectivityCheckTimeoutMillis);
        connectivityCheckRetries = config.optInt("connectivityCheckRetries", connectivityCheckRetries);

        // The single nsdTaskServiceType and the nsdTaskServiceTypeList both feed the same set, so
        // they combine rather than replace each other.
        String nsdServiceType = config.optString("nsdTaskServiceType", null);
        if (nsdServiceType  != null) {
            nsdServiceTypes.add(nsdServiceType);
        }
        if (config.has("nsdTaskServiceTypeList")){
            try {
                JSONArray targetList = config.getJSONArray("nsdTaskServiceTypeList");
                for (int i = 0; i < targetList.length();i++){
                    nsdServiceTypes.add(targetList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("nsdAcceptedServiceNameFilterList")){
            try {
                JSONArray targetList = config.getJSONArray("nsdAcceptedServiceNameFilterList");
                for (int i = 0; i < targetList.length();i++){
                    nsdAcceptedServiceNameFilters.add(targetList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("arpPrefixFilterList")){
            try {
                JSONArray targetList = config.getJSONArray("arpPrefixFilterList");
                for (int i = 0; i < targetList.length();i++){
                    arpPrefixFilters.add(targetList.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Scalar limits and strings: each keeps its current value when its key is absent.
        arpPingTimeoutMillis = config.optInt("arpPingTimeoutMillis", arpPingTimeoutMillis);
        arpMaxRuntimeMillis = config.optInt("arpMaxRuntimeMillis", arpMaxRuntimeMillis);
        dnsServer = config.optString("dnsServer", dnsServer);
        dnsUrlToResolve = config.optString("dnsURLToResolve", dnsUrlToResolve);
        dnsExpectedResult = config.optString("dnsExpectedResult", dnsExpectedResult);
        ssdpQueryTaskMaxScanTimeMillis = config.optInt("ssdpQueryTaskMaxScanTimeMillis", ssdpQueryTaskMaxScanTimeMillis);
        ssdpQueryTaskMaxFetchTimeMillis = config.optInt("ssdpQueryTaskMaxFetchTimeMillis", ssdpQueryTaskMaxFetchTimeMillis);
        httpDeviceDiscoveryPrefix = config.optString("httpDeviceDiscoveryPrefix", httpDeviceDiscoveryPrefix);
        httpDeviceDiscoveryPath = config.optString("httpDeviceDiscoveryPath", httpDeviceDiscoveryPath);
        // The fallback is null, so the regex stays null unless configured. The discovery time limit
        // set below depends on that null to choose the longer ping blaster limit.
        httpDeviceDiscoveryRegex = config.optString("httpDeviceDiscoveryRegex", httpDeviceDiscoveryRegex);
        httpDeviceDiscoveryTimeoutMillis = config.optDouble("httpDeviceDiscoveryTimeoutMillis", httpDeviceDiscoveryTimeoutMillis);


        // Ports are read as ints and stored in a set, so [80, 80, 443] stores two ports.
        if (config.has("tcpPortsToCheck")){
            try {
                JSONArray ports = config.getJSONArray("tcpPortsToCheck");
                for (int i = 0; i < ports.length(); i++){
                    tcpPortsToCheck.add(ports.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (config.has("udpPortsToCheck")){
            try {
                JSONArray ports = config.getJSONArray("udpPortsToCheck");
                for (int i = 0; i < ports.length(); i++){
                    udpPortsToCheck.add(ports.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both target keys load into the same StatusObjectTargets. The client key is loaded second, so
        // its data is applied on top of the first.
        if (config.has("statusObjectTargets")){
            try {
                statusObjectTargets.load(config.getJSONObject("statusObjectTargets"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (config.has("clientStatusObjectTargets")){
            try {
                statusObjectTargets.load(config.getJSONObject("clientStatusObjectTargets"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All three fields are required. A missing one throws, and the error is dropped without a
        // trace, leaving the entries added before it.
        if (config.has("networkMapTraceroutes")) {
            try {
                JSONArray traceroutes = config.getJSONArray("networkMapTraceroutes");
                for (int i = 0; i < traceroutes.length(); i++){
                    JSONObject traceroute = traceroutes.getJSONObject(i);
                    networkMapTraceroutes.add(new NetworkMapTraceroute(traceroute.getString("ip"), traceroute.getString("name"), traceroute.getInt("ttl")));
                }
            } catch (JSONException e) {
            }
        }

        if (config.has("broadcastDiscoveryDefinitions")) {
            try {
                JSONArray definitionList = config.getJSONArray("broadcastDiscoveryDefinitions");
                for (int i = 0; i < definitionList.length(); i++){
                    JSONObject definition = definitionList.getJSONObject(i);
                    // The fallbacks are the effective defaults: source port 0, no reuse,
                    // destination port 1234, empty message, 1000 ms interval and 5000 ms timeout.
                    // optString without a fallback gives an empty match string when
                    // base64ResponseMatch is absent.
                    broadcastDiscoveryDefinitions.add(new BroadcastDiscovery(
                            definition.optInt("sourcePort", 0),
                            definition.optBoolean("reusePort", false),
                            definition.optInt("destinationPort", 1234),
                            definition.optString("base64Message", ""),
                            definition.optString("base64ResponseMatch"),
                            definition.optInt("sendIntervalMillis", 1000),
                            definition.optInt("timeoutMillis", 5000)
                    ));
                }
            } catch (JSONException e) {
            }
        }

        if (config.has("tcpDeviceIdentificationDefinitions")) {
            try {
                JSONArray identificationList = config.getJSONArray("tcpDeviceIdentificationDefinitions");
                for (int i = 0; i < identificationList.length(); i++){
                    JSONObject identification = identificationList.getJSONObject(i);
                    // A temporary object built with fallbacks so a missing port or identifier
                    // reads as 0 or empty and fails the check below instead of throwing.
                    TcpDeviceIdentification tcpDeviceIdentification = new TcpDeviceIdentification(
                               identification.optInt("port", 0),
                               identification.optString("identifier", "")
                    );
                    // For example {"port":80,"identifier":"x"} is kept, while
                    // {"port":0,"identifier":"x"} and {"port":80} are skipped.
                    if (tcpDeviceIdentification.port > 0 && !tcpDeviceIdentification.identifier.isEmpty()){
                        tcpDeviceIdentifications.add(
                                new TcpDeviceIdentification(
                                        identification.optInt("port"),
                                        identification.optString("identifier")
                                )
                        );
                    }
                }
            } catch (JSONException e) {
            }
        }


        // Generic keys are applied first; the android-prefixed reads below then overwrite them.
        statusObjectFetchTaskRetryEnabled = config.optBoolean("statusObjectFetchTaskRetryEnabled", statusObjectFetchTaskRetryEnabled);
        speedTestMaxTimeMillis = config.optInt("speedTestMaxTimeMillis", speedTestMaxTimeMillis);
        wanSoapMaxQueries = config.optInt("wanSoapMaxQueries", wanSoapMaxQueries);
        wanSoapQueryDelayMillis = config.optInt("wanSoapQueryDelayMillis", wanSoapQueryDelayMillis);
        wanSoapTaskInitialDelayMillis = config.optInt("wanSoapTaskInitialDelayMillis", wanSoapTaskInitialDelayMillis);
        speedTestEnabled = config.optBoolean("speedTestEnabled", speedTestEnabled);
        pingBlasterEnabled = config.optBoolean("pingBlasterEnabled", pingBlasterEnabled);
        identifyEnabled = config.optBoolean("identifyEnabled", identifyEnabled);
        dnsEnabled = config.optBoolean("dnsEnabled", dnsEnabled);
        dnsQueryEnabled = config.optBoolean("dnsQueryEnabled", dnsQueryEnabled);
        connectivityCheckEnabled = config.optBoolean("connectivityCheckEnabled", connectivityCheckEnabled);
        tracerouteEnabled = config.optBoolean("tracerouteEnabled", tracerouteEnabled);
        wifiInformationEnabled = config.optBoolean("wifiInformationEnabled", wifiInformationEnabled);
        ssdpEnabled = config.optBoolean("ssdpEnabled", ssdpEnabled);
        nsdEnabled = config.optBoolean("nsdEnabled", nsdEnabled);
        httpDeviceDiscoveryEnabled = config.optBoolean("httpDeviceDiscoveryEnabled", httpDeviceDiscoveryEnabled);
        arpDiscoveryEnabled = config.optBoolean("arpDiscoveryEnabled", arpDiscoveryEnabled);
        arpHostnameQueryEnabled = config.optBoolean("arpHostnameQueryEnabled3", arpHostnameQueryEnabled);
        statusObjectFetchEnabled = config.optBoolean("statusObjectFetchEnabled", statusObjectFetchEnabled);
        routerHttpEnabled = config.optBoolean("routerHTTPEnabled", routerHttpEnabled);
        localDevicePingBlasterEnabled = config.optBoolean("localDevicePingBlasterEnabled", localDevicePingBlasterEnabled);
        tcpPortCheckEnabled = config.optBoolean("tcpPortCheckEnabled", tcpPortCheckEnabled);
        udpPortCheckEnabled = config.optBoolean("udpPortCheckEnabled", udpPortCheckEnabled);
        udpSessionTimeoutCheckEnabled = config.optBoolean("udpSessionTimeoutCheckEnabled", udpSessionTimeoutCheckEnabled);
        mtrTaskEnabled = config.optBoolean("mtrTaskEnabled", mtrTaskEnabled);
        networkMapTracerouteEnabled = config.optBoolean("networkMapTracerouteEnabled", networkMapTracerouteEnabled);
        wanSoapTaskEnabled = config.optBoolean("wanSoapTaskEnabled", wanSoapTaskEnabled);
        broadcastDiscoveryEnabled = config.optBoolean("broadcastDiscoveryEnabled", broadcastDiscoveryEnabled);
        locationTaskEnabled = config.optBoolean("locationTaskEnabled", locationTaskEnabled);

        // Read after the generic switches, so they override them. For example speedTestEnabled
        // true with androidSpeedTestEnabled false leaves speed tests off, and a lone generic value
        // survives because each prefixed read falls back to it.
        routerDetailsTaskEnabled = config.optBoolean("routerDetailsTaskEnabled", routerDetailsTaskEnabled);
        speedTestEnabled = config.optBoolean("androidSpeedTestEnabled", speedTestEnabled);
        pingBlasterEnabled = config.optBoolean("androidPingBlasterEnabled", pingBlasterEnabled);
        identifyEnabled = config.optBoolean("androidIdentifyEnabled", identifyEnabled);
        dnsEnabled = config.optBoolean("androidDNSEnabled", dnsEnabled);
        dnsQueryEnabled = config.optBoolean("androidDNSQueryEnabled", dnsQueryEnabled);
        connectivityCheckEnabled = config.optBoolean("androidConnectivityCheckEnabled", connectivityCheckEnabled);
        tracerouteEnabled = config.optBoolean("androidTracerouteEnabled", tracerouteEnabled);
        wifiInformationEnabled = config.optBoolean("androidWifiInformationEnabled", wifiInformationEnabled);
        ssdpEnabled = config.optBoolean("androidSSDPEnabled", ssdpEnabled);
        nsdEnabled = config.optBoolean("androidNsdEnabled", nsdEnabled);
        httpDeviceDiscoveryEnabled = config.optBoolean("androidHTTPDeviceDiscoveryEnabled", httpDeviceDiscoveryEnabled);
        arpDiscoveryEnabled = config.optBoolean("androidARPDiscoveryEnabled", arpDiscoveryEnabled);
        arpHostnameQueryEnabled = config.optBoolean("androidARPHostnameQueryEnabled3", arpHostnameQueryEnabled);
        statusObjectFetchEnabled = config.optBoolean("androidStatusObjectFetchEnabled", statusObjectFetchEnabled);
        routerHttpEnabled = config.optBoolean("androidRouterHTTPEnabled", routerHttpEnabled);
        localDevicePingBlasterEnabled = config.optBoolean("androidLocalDevicePingBlasterEnabled", localDevicePingBlasterEnabled);
        tcpPortCheckEnabled = config.optBoolean("androidTCPPortCheckEnabled", tcpPortCheckEnabled);
        udpPortCheckEnabled = config.optBoolean("androidUDPPortCheckEnabled", udpPortCheckEnabled);
        udpSessionTimeoutCheckEnabled = config.optBoolean("androidUDPSessionTimeoutCheckEnabled", udpSessionTimeoutCheckEnabled);
        mtrTaskEnabled = config.optBoolean("androidMTRTaskEnabled", mtrTaskEnabled);
        networkMapTracerouteEnabled = config.optBoolean("androidNetworkMapTracerouteEnabled", networkMapTracerouteEnabled);
        wanSoapTaskEnabled = config.optBoolean("androidWanSoapTaskEnabled", wanSoapTaskEnabled);
        broadcastDiscoveryEnabled = config.optBoolean("androidBroadcastDiscoveryEnabled", broadcastDiscoveryEnabled);

        // Must be read before the DNS-lookup and traceroute sections, which fall back to this
        // hostname.
        hostname = config.optString("hostname", hostname);

        // Rebuilt whenever the key exists; an element without hostname ends the loop and keeps the
        // lookups parsed before it.
        if (config.has("dnsLookupList")){
            dnsLookups = new ArrayList();
            try {
                JSONArray dnsLookupList = config.getJSONArray("dnsLookupList");
                for (int i = 0; i < dnsLookupList.length(); i++){
                    JSONObject dnsLookup = dnsLookupList.getJSONObject(i);
                    String dnslookupHostname = dnsLookup.getString("hostname");
                    String dnsReverseMatch = dnsLookup.optString("reverseMatch", null);
                    String customServer = dnsLookup.optString("customServer", null);
                    dnsLookups.add(new DnsLookup(dnslookupHostname, dnsReverseMatch, customServer));
                }
            } catch (JSONException e) {
            }
        } else if(hostname != null && dnsLookups.size() == 0){
            dnsLookups.add(new DnsLookup(hostname, null, null));

        }

        nsdDiscoveryTaskTimeoutMillis = config.optInt("nsdDiscoveryTaskTimeoutMillis", nsdDiscoveryTaskTimeoutMillis);
        nsdDiscoveryTaskUseNewMethod = config.optBoolean("nsdDiscoveryTaskUseNewMethod", nsdDiscoveryTaskUseNewMethod);
        nsdTaskTimeoutMillis = config.optInt("nsdTaskTimeoutMillis", nsdTaskTimeoutMillis);
        nsdTaskRunTwice = config.optBoolean("nsdTaskRunTwice", nsdTaskRunTwice);

        pingBlasterTaskMaxMillis = config.optInt("pingBlasterTaskMaxMillis", pingBlasterTaskMaxMillis);
        pingBlasterTaskMinPings = config.optInt("pingBlasterTaskMinPings", pingBlasterTaskMinPings);
        pingBlasterTaskMaxPings = config.optInt("pingBlasterTaskMaxPings", pingBlasterTaskMaxPings);
        pingBlasterTaskTimeoutSeconds = config.optInt("pingBlasterTaskTimeoutSeconds", pingBlasterTaskTimeoutSeconds);
        pingBlasterTaskDelayMillis = config.optInt("pingBlasterTaskDelayMillis", pingBlasterTaskDelayMillis);
        pingBlasterProgressGroup = config.optInt("pingBlasterProgressGroup", pingBlasterProgressGroup);

        // Only the first of these keys found is used. For example a config with both list keys
        // fills the list from pingBlasterTaskHostnameListNew alone.
        if (config.has("pingBlasterTaskHostnameListNew")){
            try {
                JSONArray hostnameList = config.getJSONArray("pingBlasterTaskHostnameListNew");
                for (int i = 0; i < hostnameList.length(); i++){
                    String hostname = hostnameList.getString(i);
                    pingBlasterTaskHostnames.add(hostname);
                }
            } catch (JSONException e) {
            }
        } else if(config.has("pingBlasterTaskHostnameList")){
            try {
                JSONArray hostnameList = config.getJSONArray("pingBlasterTaskHostnameList");
                for (int i = 0; i < hostnameList.length(); i++){
                    String hostname = hostnameList.getString(i);
                    pingBlasterTaskHostnames.add(hostname);
                }
            } catch (JSONException e) {
            }
        } else if(config.has("pingBlasterTaskHostname")) {
            // Appends the single name; the default host passed here matters only if the key holds
            // a null value.
            pingBlasterTaskHostnames.add(config.optString("pingBlasterTaskHostname", ServerSetting.host("google.com")));
        } else if((pingBlasterTaskHostnames.size() == 0)) {
            pingBlasterTaskHostnames.add(ServerSetting.host("google.com"));
        }


        // Local ping settings; the max value read here is replaced after the config is applied.
        localDevicePingBlasterTaskMaxMillis = config.optInt("localDevicePingBlasterTaskMaxMillis", localDevicePingBlasterTaskMaxMillis);
        localDevicePingBlasterTaskMaxWithHttpDeviceDiscoveryMillis = config.optInt("localDevicePingBlasterTaskMaxWithHTTPDeviceDiscoveryMillis", localDevicePingBlasterTaskMaxWithHttpDeviceDiscoveryMillis);
        localDevicePingBlasterTaskMaxWithoutHttpDeviceDiscoveryMillis = config.optInt("localDevicePingBlasterTaskMaxWithoutHTTPDeviceDiscoveryMillis", localDevicePingBlasterTaskMaxWithoutHttpDeviceDiscoveryMillis);
        localDevicePingBlasterTaskMinPings = config.optInt("localDevicePingBlasterTaskMinPings", localDevicePingBlasterTaskMinPings);
        localDevicePingBlasterTaskMaxPings = config.optInt("localDevicePingBlasterTaskMaxPings", localDevicePingBlasterTaskMaxPings);
        localDevicePingBlasterTaskTimeoutSeconds = config.optInt("localDevicePingBlasterTaskTimeoutSeconds", localDevicePingBlasterTaskTimeoutSeconds);
        localDevicePingBlasterTaskDelayMillis = config.optInt("localDevicePingBlasterTaskDelayMillis", localDevicePingBlasterTaskDelayMillis);
        localDevicePingBlasterPingGateway = config.optBoolean("localDevicePingBlasterPingGateway", localDevicePingBlasterPingGateway);
        localDevicePingBlasterTcpPingEnabled = config.optBoolean("localDevicePingBlasterTCPPingEnabled", localDevicePingBlasterTcpPingEnabled);
        localDevicePingBlasterTaskTargetsPerBatch = config.optInt("localDevicePingBlasterTaskTargetsPerBatch", localDevicePingBlasterTaskTargetsPerBatch);
        pingAllDevicesOnLan = config.optBoolean("pingAllDevicesOnLAN", pingAllDevicesOnLan);
        wifiInformationTaskTimeoutMillis = config.optInt("wifiInformationTaskTimeoutMillis", wifiInformationTaskTimeoutMillis);
        wifiInformationTaskScanDelayMillis = config.optInt("wifiInformationTaskScanDelayMillis", wifiInformationTaskScanDelayMillis);
        // Without the key, the hostname read earlier in this call, or kept from an earlier call,
        // is appended.
        if (config.has("tracerouteList")){
            try {
                JSONArray targetList = config.getJSONArray("tracerouteList");
                for (int i = 0; i < targetList.length();i++){
                    tracerouteList.add(targetList.getString(i));
                }
            } catch (JSONException e) {
            }
        } else {
            tracerouteList.add(hostname);
        }

        tracerouteTaskMaxHops = config.optInt("tracerouteTaskMaxHops", tracerouteTaskMaxHops);
        tracerouteTaskTimeoutMillis = config.optInt("tracerouteTaskTimeoutMillisV2", tracerouteTaskTimeoutMillis);
        tracerouteRetryDelayMillis = config.optInt("tracerouteRetryDelayMillis", tracerouteRetryDelayMillis);
        tracerouteCount = config.optInt("tracerouteCount", tracerouteCount);
        tracerouteMaxConcurrent = config.optInt("tracerouteMaxConcurrent", tracerouteMaxConcurrent);
        tcpPortCheckTaskMaxTimeMillis = config.optInt("tcpPortCheckTaskMaxTimeMillis", tcpPortCheckTaskMaxTimeMillis);
        // These three are read here a second time with the same keys and fallbacks.
        udpPortCheckTaskMaxTimeMillis = config.optInt("udpPortCheckTaskMaxTimeMillis", udpPortCheckTaskMaxTimeMillis);
        // These keys were already read above. Reading them again yields the same value, so
        // the result does not change.
        wanSoapMaxQueries = config.optInt("wanSoapMaxQueries", wanSoapMaxQueries);
        wanSoapQueryDelayMillis = config.optInt("wanSoapQueryDelayMillis", wanSoapQueryDelayMillis);
        wanSoapTaskInitialDelayMillis = config.optInt("wanSoapTaskInitialDelayMillis", wanSoapTaskInitialDelayMillis);
        tcpDeviceIdentificationTimeoutMillis = config.optInt("tcpDeviceIdentificationTimeoutMillis", tcpDeviceIdentificationTimeoutMillis);

        //set our discovery time limits after config is applied
        localDevicePingBlasterTaskMaxMillis = (httpDeviceDiscoveryEnabled && httpDeviceDiscoveryRegex != null) ? localDevicePingBlasterTaskMaxWithHttpDeviceDiscoveryMillis : localDevicePingBlasterTaskMaxWithoutHttpDeviceDiscoveryMillis;
        // The inner optBoolean supplies the fallback for the outer one, so
        // androidHNAPInformationTaskEnabled wins, then hnapInformationTaskEnabled, then the
        // current value.
        hnapInformationTaskEnabled = config.optBoolean("androidHNAPInformationTaskEnabled", config.optBoolean("hnapInformationTaskEnabled", hnapInformationTaskEnabled));

        //Pii Reduction Settings
        stripPii = config.optBoolean("stripPii", stripPii);
        stripPiiAllowPrivateIps = config.optBoolean("stripPiiAllowPrivateIps", stripPiiAllowPrivateIps);
        showDebugToastMessages = config.optBoolean("showDebugToastMessages", showDebugToastMessages);

        // Appended on each call, so two configs with the same combos store each combo twice.
        if(config.has("hnapAuthCombos")){
            try {
                JSONArray hnapAuthCombosList = config.getJSONArray("hnapAuthCombos");
                for (int i = 0; i < hnapAuthCombosList.length(); i++){
                    String authCombo = hnapAuthCombosList.getString(i);
                    hnapAuthCombos.add(authCombo);
                }
            } catch (JSONException e) {
            }
        }

        if(config.has("hnapMethods")){
            try {
                JSONArray hnapMethodsList = config.getJSONArray("hnapMethods");
                for (int i = 0; i < hnapMethodsList.length(); i++){
                    String method = hnapMethodsList.getString(i);
                    hnapMethods.add(method);
                }
            } catch (JSONException e) {
            }
        }

        hnapTimeoutMillis = config.optInt("hnapTimeoutMillis", hnapTimeoutMillis);
        hnapHttpTimeoutMillis = config.optInt("hnapHttpTimeoutMillis", hnapHttpTimeoutMillis);

        //Udp timeout stuff
        udpSessionTimeoutMaxTimeoutMillis = config.optInt("udpSessionTimeoutMaxTimeoutMillis", udpSessionTimeoutMaxTimeoutMillis);
        udpSessionTimeoutFirstInterval = config.optInt("udpSessionTimeoutFirstInterval", udpSessionTimeoutFirstInterval);
        udpSessionTimeoutSecondInterval = config.optInt("udpSessionTimeoutSecondInterval", udpSessionTimeoutSecondInterval);
        udpSessionTimeoutDividingValue = config.optInt("udpSessionTimeoutDividingValue", udpSessionTimeoutDividingValue);
        udpSessionTimeoutEarlyTerminationCount = config.optInt("udpSessionTimeoutEarlyTerminationCount", udpSessionTimeoutEarlyTerminationCount);

        //custom ping blaster target resolver
        dynamicPingBlasterTargetResolverEnabled = config.optBoolean("dynamicPingBlasterTargetResolverEnabled", dynamicPingBlasterTargetResolverEnabled);
        // Each element must be a JSON object. fromJson decides validity, and a null result skips
        // that element without stopping the loop.
        if(config.has("dynamicPingBlasterTargetResolverConfigList")){
            try {
                JSONArray hostnameList = config.getJSONArray("dynamicPingBlasterTargetResolverConfigList");
                for (int i = 0; i < hostnameList.length(); i++){
                    PingTargetResolver.RequestConfig requestConfig = PingTargetResolver.RequestConfig.fromJson(hostnameList.getJSONObject(i));
                    if(requestConfig != null) {
                        dynamicPingBlasterTargetResolverConfigs.add(requestConfig);
                    }
                }
            } catch (JSONException e) {
            }
        }

        //custom speed test servers
        if(config.has("customSpeedTestServerList")){
            try {
                JSONArray customSpeedTestServerList = config.getJSONArray("customSpeedTestServerList");
                for (int i = 0; i < customSpeedTestServerList.length(); i++){
                    JSONObject server = customSpeedTestServerList.getJSONObject(i);
                    // Each server gets only the fields present in JSON; a missing name, host or
                    // url leaves that field as SpeedTester.Server sets it.
                    SpeedTester.Server serverRow = new SpeedTester.Server();
                    if (server.has("name")) {
                        serverRow.name = server.optString("name");
                    }
                    if (server.has("host")) {
                        serverRow.host = server.optString("host");
                    }
                    if (server.has("url")) {
                        if(server.optString("url").contains("http://")) {
                            serverRow.https = false;
                        } else {
                            serverRow.https = true;
                        }
                    }
                    customSpeedTestServers.add(serverRow);
                }
            } catch (JSONException e) {
            }

        }

        // Guarded by has because optInt without a fallback would give 0 for an absent key.
        if(config.has("maxScanTimeMillis")){
            maxScanTimeMillis = config.optInt("maxScanTimeMillis");
        }

        // Runs on every call, so a config without the key clears the previous debug string.
        analysisDebugString = config.optString("analysisDebugString");

    }

    public StatusObjectTargets getStatusObjectTargets() {
        return statusObjectTargets;
    }

    public boolean isStripPiiAllowPrivateIps() {
        return stripPiiAllowPrivateIps;
    }

    /**
     * Applies the stored nested config on top of the current settings. applyConfig then replaces
     * quickScanConfig with that object's own nested quickScanConfig, usually null, so a second
     * call normally does nothing. List settings appended by the first application are appended
     * again.
     */
    public void reapplyQuickScanConfig() {
        if(quickScanConfig != null) {
            applyConfig(quickScanConfig);
        }
    }

    public List<TcpDeviceIdentification> getTcpDeviceIdentifications() {
        return tcpDeviceIdentifications;
    }

    public int getArpMaxRuntimeMillis() {
        return arpMaxRuntimeMillis;
    }

    public int getTcpPortCheckTaskMaxTimeMillis() {
        return tcpPortCheckTaskMaxTimeMillis;
    }

    public int getArpPingTimeoutMillis() {
        return arpPingTimeoutMillis;
    }

    public Set<Integer> getTcpPortsToCheck() {
        return tcpPortsToCheck;
    }

    public Set<String> getArpPrefixFilters() { return arpPrefixFilters; }

    public int getTracerouteCount() { return tracerouteCount; }

    public String getAnalysisDebugString() {
        return analysisDebugString;
    }

    public List<String> getTracerouteList() {
        return tracerouteList;
    }

    public List<BroadcastDiscovery> getBroadcastDiscoveryDefinitions() {
        return broadcastDiscoveryDefinitions;
    }

    public int getTracerouteTaskMaxHops() {
        return tracerouteTaskMaxHops;
    }

    public int getConnectivityCheckRetries() {
        return connectivityCheckRetries;
    }

    public int getTracerouteTaskTimeoutMillis() {
        return tracerouteTaskTimeoutMillis;
    }

    public int getConnectivityCheckTimeoutMillis() {
        return connectivityCheckTimeoutMillis;
    }

    public boolean isShowDebugToastMessages() {
        return showDebugToastMessages;
    }

    /**
     * applyConfig may replace this list with a new one, so a reference taken earlier keeps the old
     * checks.
     */
    public List<ConnectivityCheck> getConnectivityChecks() {
        return connectivityChecks;
    }

    public int getUdpPortCheckTaskMaxTimeMillis() { return udpPortCheckTaskMaxTimeMillis; }

    public List<SpeedTester.Server> getCustomSpeedTestServers() { return customSpeedTestServers; }

    public Set<Integer> getUdpPortsToCheck() {
        return udpPortsToCheck;
    }

    public String getDnsExpectedResult() {
        return dnsExpectedResult;
    }

    public int getUdpSessionTimeoutDividingValue() {
        return udpSessionTimeoutDividingValue;
    }

    /**
     * applyConfig replaces the list when dnsLookupList is present, so a reference taken earlier
     * keeps the old lookups.
     */
    public List<DnsLookup> getDnsLookups() {
        return dnsLookups;
    }

    public int getUdpSessionTimeoutEarlyTerminationCount() {
        return udpSessionTimeoutEarlyTerminationCount;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public int getUdpSessionTimeoutFirstInterval() {
        return udpSessionTimeoutFirstInterval;
    }

    public String getDnsUrlToResolve() {
        return dnsUrlToResolve;
    }

    public int getUdpSessionTimeoutMaxTimeoutMillis() {
        return udpSessionTimeoutMaxTimeoutMillis;
    }

    public List<PingTargetResolver.RequestConfig> getDynamicPingBlasterTargetResolverConfigs() {
        return dynamicPingBlasterTargetResolverConfigs;
    }

    public int getUdpSessionTimeoutSecondInterval() {
        return udpSessionTimeoutSecondInterval;
    }

    public List<String> getHnapAuthCombos() {
        return hnapAuthCombos;
    }

    public int getWanSoapMaxQueries() {
        return wanSoapMaxQueries;
    }

    public int getHnapHttpTimeoutMillis() {
        return hnapHttpTimeoutMillis;
    }

    public int getWanSoapQueryDelayMillis() {
        return wanSoapQueryDelayMillis;
    }

    public List<String> getHnapMethods() {
        return hnapMethods;
    }

    public int getWanSoapTaskInitialDelayMillis() { return wanSoapTaskInitialDelayMillis; }

    public int getHnapTimeoutMillis() {
        return hnapTimeoutMillis;
    }

    public int getWifiInformationTaskScanDelayMillis() {
        return wifiInformationTaskScanDelayMillis;
    }

    public String getHttpDeviceDiscoveryPath() {
        return httpDeviceDiscoveryPath;
    }

    public int getWifiInformationTaskTimeoutMillis() {
        return wifiInformationTaskTimeoutMillis;
    }

    public String getHttpDeviceDiscoveryPrefix() {
        return httpDeviceDiscoveryPrefix;
    }

    public boolean isArpDiscoveryEnabled() {
        return arpDiscoveryEnabled;
    }

    /**
     * Null unless a config supplied httpDeviceDiscoveryRegex.
     */
    public String getHttpDeviceDiscoveryRegex() {
        return httpDeviceDiscoveryRegex;
    }

    public boolean isArpHostnameQueryEnabled() {
        return arpHostnameQueryEnabled;
    }

    public double getHttpDeviceDiscoveryTimeoutMillis() {
        return httpDeviceDiscoveryTimeoutMillis;
    }

    public boolean isBroadcastDiscoveryEnabled() {
        return broadcastDiscoveryEnabled;
    }

    /**
     * Null until a config provides hostname; it keeps the last configured value across calls.
     */
    public String getHostname() {
        return hostname;
    }

    public boolean isConnectivityCheckEnabled() {
        return connectivityCheckEnabled;
    }

    public boolean isLocalDevicePingBlasterPingGateway() { return localDevicePingBlasterPingGateway; }

    public boolean isDnsEnabled() {
        return dnsEnabled;
    }
}
