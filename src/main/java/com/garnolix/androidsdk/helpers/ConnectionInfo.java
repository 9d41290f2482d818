package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the current Wifi connection (the primary network) and, when created with scan
 * results, one entry per scanned access point.
 */
public class ConnectionInfo {
    public class WifiEntry {

        /**
         * Overwrites fields on the entry. For the primary entry, scan values replace those taken
         * from WifiInfo: signal strength, and frequency, which changes from "2412" to "2412 MHz".
         */
        private void populateFromScan(ScanResult scanResult) {
            this.ssid = scanResult.SSID;
            this.bssid = scanResult.BSSID;
            if (Build.VERSION.SDK_INT >= 21) {
                this.frequency = scanResult.frequency + " MHz";
                this.lollipopFrequency = scanResult.frequency;
            }
            this.capabilities = scanResult.capabilities.toUpperCase();
            // Order matters: "WPA2" contains "WPA", so it must be checked first. capabilities is
            // uppercased, so matching ignores case.
            if (this.capabilities.contains("WEP")) {
                this.security = "WEP";
            } else if (this.capabilities.contains("WPA2")) {
                this.security = "WPA2";
            } else if (this.capabilities.contains("WPA")) {
                this.security = "WPA";
            } else {
                this.security = "Other/Open";
            }
            this.wpsKnown = true;
            this.wpsAvailable = this.capabilities.contains("WPS");
            this.marshmallowFrequency = scanResult.frequency;
            // since API 23, we can get more info about the AP 
            if (Build.VERSION.SDK_INT >= 23) {
                this.is80211mcResponderKnown = true;
                this.isPasspointNetworkKnown = true;
                this.is80211mcResponder = scanResult.is80211mcResponder();
                this.isPasspointNetwork = scanResult.isPasspointNetwork();
                this.centerFrequency0 = scanResult.centerFreq0;
                this.centerFrequency1 = scanResult.centerFreq1;
                // Values 0–4 are ScanResult's CHANNEL_WIDTH_20MHZ to CHANNEL_WIDTH_80MHZ_PLUS_MHZ.
                // Any other value leaves channelWidth null.
                switch (scanResult.channelWidth) {
                    case 0:
                        this.channelWidth = "20 MHz";
                        break;
                    case 1:
                        this.channelWidth = "40 MHz";
                        break;
                    case 2:
                        this.channelWidth = "80 MHz";
                        break;
                    case 3:
                        this.channelWidth = "160 MHz";
                        break;
                    case 4:
                        this.channelWidth = "80 MHz + 80 MHz";
                        break;
                }
            }
            this.signalStrength = scanResult.level;
        }

        /**
         * org.json's put removes a key whose value is null, so unset String fields are left out of
         * the JSON. DNS servers come out in HashSet order.
         */
        public JSONObject toJson() {
            JSONObject jsObj = new JSONObject();
            JSONArray list = new JSONArray();

            for (String s : dnsServers) {
                list.put(s);
            }

            try {
                jsObj.put("ipAddress", this.ipAddress);
                jsObj.put("netMask", this.netMask);
                jsObj.put("gatewayIpAddress", this.gatewayIpAddress);
                jsObj.put("leaseDuration", this.leaseDuration);
                jsObj.put("dnsServerList", list);

                jsObj.put("signalStrength", this.signalStrength);
                jsObj.put("linkSpeed", this.linkSpeed);
                jsObj.put("frequency", this.frequency);
                jsObj.put("channelWidth", this.channelWidth);
                jsObj.put("capabilities", capabilities);
                jsObj.put("security", security);
                jsObj.put("wpsKnown", wpsKnown);
                jsObj.put("wpsAvailable", wpsAvailable);
                jsObj.put("wifiChannel", wifiChannel);
                jsObj.put("lollipopFrequency", lollipopFrequency);
                jsObj.put("marshmallowFrequency", marshmallowFrequency);
                jsObj.put("centerFreq0", centerFrequency0);
                jsObj.put("centerFreq1", centerFrequency1);

                jsObj.put("ssid", ssid);
                jsObj.put("bssid", bssid);
                jsObj.put("is80211mcResponderKnown", is80211mcResponderKnown);
                jsObj.put("is80211mcResponder", is80211mcResponder);
                jsObj.put("isPasspointNetworkKnown", isPasspointNetworkKnown);
                jsObj.put("isPasspointNetwork", isPasspointNetwork);
                jsObj.put("fixed", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsObj;
        }

        public String ipAddress = null;//(IP Address)
        public String netMask = null;//(Subnet Mask)
        public String gatewayIpAddress = null;//( Default Gateway)
        public int leaseDuration = -1;//(in seconds)
        public Set<String> dnsServers = new HashSet<>();//(DNS)
        public int signalStrength = -1;//(Signal Strength in units of decibels relative to milliwatt)Gets "level" which is an absolute measurement of the RSSI value in dBm
        public int linkSpeed = -1;//(Link Speed)
        public String frequency = null;
        public String channelWidth = null;
        public String capabilities = null;
        public String security = null;       //eg. WEP/WPA2/WPA/Other/Open
        public boolean wpsKnown = false;
        public boolean wpsAvailable = false;
        public int wifiChannel = -1;
        public int lollipopFrequency = -1;       //(API>=21)
        public int marshmallowFrequency = -1;
        public int centerFrequency0 = -1;//(API>=23)
        public int centerFrequency1 = -1;//(API>=23)
        public boolean is80211mcResponderKnown = false;
        public boolean is80211mcResponder = false;
        public boolean isPasspointNetworkKnown = false;
        public boolean isPasspointNetwork = false;
        public String ssid = null;
        public String bssid = null;
    }
    /**
     * Static and shared by all instances. Only getCurrent and getWithScan set it. When it is null,
     * the API 26+ DNS lookup in populate is skipped.
     */
    private static ConnectivityManager cM;
    private WifiEntry primaryNetwork = null;
    private List<WifiEntry> networks = new ArrayList<>();
    public String gatewayAddress = null;
    public String ipAddress = null;
    public static ConnectionInfo getCurrent(Context context) {
        cM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null unless Wifi is connected.
        if (!cM.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return new ConnectionInfo(wm.getDhcpInfo(), wm.getConnectionInfo());
    }

    public static ConnectionInfo getWithScan(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        cM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If reading scan results fails, the list stays empty and networks stays empty.
        List<ScanResult> scanResults = new ArrayList();
        try {
            scanResults = wm.getScanResults();
        } catch (Exception e) {
        }
        // Without a DHCP lease the addresses read "0.0.0.0".
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        return new ConnectionInfo(dhcpInfo != null ? dhcpInfo : new DhcpInfo(), wm.getConnectionInfo(), scanResults);
    }

    /**
     * Never null, also off Wifi: the getWithScan result.
     */
    public static ConnectionInfo fromContext(Context context) {
        return getWithScan(context);
    }

    public static ConnectionInfo get(Context context) {
        return getWithScan(context);
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >>> 8) & 0xFF) + "." + ((i >>> 16) & 0xFF) + "." + ((i >>> 24) & 0xFF);
    }

    public List<WifiEntry> getNetworks() {
        // Returns the internal list itself.
        return this.networks;
    }

    public WifiEntry getPrimaryNetwork() {
        return this.primaryNetwork;
    }

    public ConnectionInfo(DhcpInfo dhcpInfo, WifiInfo wifiInfo) {
        populate(dhcpInfo, wifiInfo);
    }

    public ConnectionInfo(DhcpInfo dhcpInfo, WifiInfo wifiInfo, Collection<ScanResult> scanResults) {
        populate(dhcpInfo, wifiInfo);

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                WifiEntry networkEntry;
                // The scan result for the connected BSSID is merged into primaryNetwork and added
                // to the list. The primary entry is in networks only when its BSSID was scanned.
                if (scanResult.BSSID.equals(wifiInfo.getBSSID())) {
                    networkEntry = this.primaryNetwork;
                } else {
                    networkEntry = new WifiEntry();
                }
                networkEntry.populateFromScan(scanResult);
                this.networks.add(networkEntry);
            }
        }
    }

    private void populate(DhcpInfo dhcpInfo, WifiInfo wifiInfo) {

        this.primaryNetwork = new WifiEntry();
        this.primaryNetwork.ssid = wifiInfo.getSSID();
        this.primaryNetwork.bssid = wifiInfo.getBSSID();
        this.primaryNetwork.signalStrength = wifiInfo.getRssi();
        if (Build.VERSION.SDK_INT >= 21) {
            // Stored as a bare number of MHz here.
            this.primaryNetwork.frequency = Integer.toString(wifiInfo.getFrequency());
        }
        this.primaryNetwork.ipAddress = intToIp(dhcpInfo.ipAddress);
        ipAddress = this.primaryNetwork.ipAddress;
        this.primaryNetwork.gatewayIpAddress = intToIp(dhcpInfo.gateway);
        gatewayAddress = this.primaryNetwork.gatewayIpAddress;
        this.primaryNetwork.linkSpeed = wifiInfo.getLinkSpeed();
        this.primaryNetwork.netMask = intToIp(dhcpInfo.netmask);
        this.primaryNetwork.leaseDuration = dhcpInfo.leaseDuration;

        // A value of 0 means the field is unset, so it is skipped.
        if (dhcpInfo.dns1 != 0) {
            this.primaryNetwork.dnsServers.add(intToIp(dhcpInfo.dns1));
        }
        if (dhcpInfo.dns2 != 0) {
            this.primaryNetwork.dnsServers.add(intToIp(dhcpInfo.dns2));
        }

        // dnsServers is a set, so servers reported by both DHCP and these lookups appear once. Any
        // failure leaves only the DHCP servers.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (cM != null) {
                    //now get real DNS servers
                    Network[] networks = cM.getAllNetworks();
                    for (Network n : networks) {
                        final NetworkInfo nI = cM.getNetworkInfo(n);
                        // Only connected Wifi networks contribute DNS servers.
                        if (nI.isConnected() && nI.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                            final List<InetAddress> servers = cM.getLinkProperties(n).getDnsServers();
                            for (InetAddress s : servers) {
                                this.primaryNetwork.dnsServers.add(s.getHostAddress());
                            }

                        }
                    }
                }

            } else {
                // Below API 26, the net.dns1–4 system properties are read through reflection on
                // android.os.SystemProperties.get. Empty values are skipped.
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method method = systemProperties.getMethod("get", String.class);
                String networkProps[] = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };

                for (String property : networkProps) {
                    String value = (String) method.invoke(null, property);
                    if (value != null && value.length() > 0) {
                        this.primaryNetwork.dnsServers.add(value);
                    }
                }
            }
        } catch (Exception ignored) { }
    }
}
