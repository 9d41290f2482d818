/*
 * Reverse-resolves IPv4 addresses to host names with PTR queries sent to one DNS server, then
 * hands an address-to-names map to the callback. resolveAll walks the addresses on a background
 * thread and skips any without a dot. For each one it builds the in-addr.arpa name with
 * toReverseName and runs a dnsjava Lookup through a SimpleResolver aimed at dnsServer. The
 * callback runs on that same worker thread once every address has been tried.
 */
package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.os.SystemClock;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostnameResolver {

    /**
     * Filled by resolveAll and never cleared, so a second run adds to the same map that was
     * already delivered and overwrites entries for repeated addresses.
     */
    private Map<String, List<String>> hostnames = new HashMap<>();
    private Collection<String> addresses;
    private Context context;
    private String dnsServer;
    GarnoLixCallback<Map<String, List<String>>> callback;

    public HostnameResolver(Context context, Collection<String> deviceAddresses, String dnsServer, GarnoLixCallback<Map<String, List<String>>> callback) {
        this.addresses = deviceAddresses;
        this.dnsServer = dnsServer;
        this.callback = callback;
        this.context = context;
    }

    static String toReverseName(String address) {
        String[] strings = address.split("\\.");
        return strings[3] + "." + strings[2] + "." + strings[1] + "." + strings[0] + ".in-addr.arpa";
    }

    public void resolveAll() {
        new SafeThread() {
            public void run() {
                long start  = SystemClock.uptimeMillis();
                Logger.error("HostnameResolver", "STARTED");
                for (String deviceAddress : addresses) {
                    // Entries with no dot, such as colon-only IPv6 text, get no PTR query and no
                    // map entry.
                    if (deviceAddress.indexOf('.') == -1) {
                        continue;
                    }
                    try {
                        // A new resolver is made for each address; setTimeout(0, 100) means 0
                        // seconds plus 100 milliseconds per query.
                        SimpleResolver resolver = new SimpleResolver(dnsServer);
                        resolver.setTimeout(0, 100);
                        resolver.setAddress(InetAddress.getByName(dnsServer));

                        String reverseName = toReverseName(deviceAddress);
                        Lookup lookup = new Lookup(reverseName, Type.PTR);
                        lookup.setResolver(resolver);

                        Record[] result = lookup.run();
                        if (result != null && result.length > 0) {
                            // Each PTR record replaces the map entry with a one-element list, so
                            // when several records come back only the last target is kept.
                            for (int i = 0; i < result.length; i++) {
                                if (result[i] instanceof PTRRecord) {
                                    PTRRecord ptr = (PTRRecord) (result[i]);
                                    List<String> fqdns = new ArrayList<>();
                                    String fqdn = ptr.getTarget().toString();
                                    fqdns.add(fqdn);
                                    hostnames.put(deviceAddress, fqdns);
                                }
                            }
                        }
                    } catch (UnknownHostException ex) {
                        // A failure only skips this address; the loop goes on with the next one.
                        ex.printStackTrace();
                    } catch (TextParseException ex) {
                        ex.printStackTrace();
                    }
                }
                Logger.error("HostnameResolver", "DONE: " + (SystemClock.uptimeMillis() - start) + " " + hostnames.size());
                // The callback is called directly on the worker thread, not posted to a handler.
                callback.onResponse(hostnames);
            }
        }.start();
    }
}
