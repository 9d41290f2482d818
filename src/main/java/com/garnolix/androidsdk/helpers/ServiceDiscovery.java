package com.garnolix.androidsdk.helpers;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects DNS-SD service types seen on the local network for a fixed time and reports them as one
 * set.
 */
public class ServiceDiscovery {
    private String serviceType;
    private int timeoutMillis;
    private Context context;
    private final NsdManager nsdManager;
    private final DNSSD dnssd;
    private DNSSDService browser;
    private WifiManager.MulticastLock multicastLock;
    private boolean useNsd;

    public ServiceDiscovery(Context context, String serviceType, int timeoutMillis, boolean useNsd) {
        this.serviceType = serviceType;
        this.timeoutMillis = timeoutMillis;
        this.context = context;
        this.useNsd = useNsd;
        dnssd = new DNSSDEmbedded(this.context);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void discoverServices(final GarnoLixCallback<Set<String>> callback) {
        new SafeThread() {
            public void run() {
                try {
                    final Set<String> found = new HashSet<>();
                    NsdManager.DiscoveryListener discoveryListener = null;
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Multicast packets are dropped by Wi-Fi unless this lock is held; it is
                    // released only when the timer fires.
                    multicastLock = wifi.createMulticastLock("multicastLock");
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();

                    if (useNsd) {
                        discoveryListener = new NsdManager.DiscoveryListener() {
                            @Override
                            public void onDiscoveryStarted(String serviceType) {
                                Logger.error("NsdServiceDiscovery", "NSD onDiscoveryStarted");
                            }

                            @Override
                            public void onDiscoveryStopped(String serviceType) {
                                Logger.error("NsdServiceDiscovery", "NSD onDiscoveryStopped");
                            }

                            @Override
                            public void onServiceFound(NsdServiceInfo serviceInfo) {
                                Logger.error("NsdServiceDiscovery", "NSD serviceInfo: " + serviceInfo.getServiceName());
                                // Strips ".local." so both discovery paths produce names in the
                                // same form for the shared set.
                                found.add(serviceInfo.getServiceName() + "." + serviceInfo.getServiceType().replace(".local.", ""));
                            }

                            @Override
                            public void onServiceLost(NsdServiceInfo serviceInfo) {
                                Logger.error("NsdServiceDiscovery", "NSD onServiceLost");
                            }

                            @Override
                            public void onStartDiscoveryFailed(String s, int i) {
                                Logger.error("NsdServiceDiscovery", "NSD onStartDiscoveryFailed");
                            }

                            @Override
                            public void onStopDiscoveryFailed(String s, int i) {
                                Logger.error("NsdServiceDiscovery", "NSD onStopDiscoveryFailed");
                            }
                        };

                        final BrowseListener discoveryListener2 = new BrowseListener() {
                            @Override
                            public void operationFailed(DNSSDService dnssdService, int i) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD operationFailed");
                            }

                            @Override
                            public void serviceFound(DNSSDService dnssdService, int flags, int ifIndex, String serviceName, String regType, String domain) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD serviceFound: " + serviceName);
                                found.add(serviceName + "." + regType.replace(".local.", ""));
                            }

                            @Override
                            public void serviceLost(DNSSDService dnssdService, int flags, int ifIndex, String serviceName, String regType, String domain) {
                                Logger.error("NsdServiceDiscovery", "RxDNNSD serviceLost");
                            }
                        };

                        // With useNsd, the platform NSD browser and the embedded DNSSD browser run
                        // side by side on the service enumeration type, both feeding the found
                        // set.
                        nsdManager.discoverServices("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                        browser = dnssd.browse("_services._dns-sd._udp.", discoveryListener2);
                    }

                    final f.b.f_2 topLevelServiceListener = new f.b.f_2() {
                        @Override
                        public void g(f.b.c_2 dnssdServiceInfo) {
                            Logger.error("NsdServiceDiscovery", "serviceTypeAdded", dnssdServiceInfo.e(), dnssdServiceInfo.f());
                            found.add(dnssdServiceInfo.f().replace(".local.", ""));
                        }

                        @Override
                        public void c(f.b.c_2 dnssdServiceInfo) {
                            Logger.error("NsdServiceDiscovery", "subTypeForServiceTypeAdded", dnssdServiceInfo.e(), dnssdServiceInfo.f());
                        }
                    };

                    final f.b.e_2 topLevelEnumerator = new f.b.e_2() {
                        @Override
                        public void d(f.b.c_2 dnssdServiceInfo) {
                            Logger.error("NsdServiceDiscovery", "serviceRemoved", dnssdServiceInfo.e(), dnssdServiceInfo.f());
                        }

                        @Override
                        public void e(f.b.c_2 dnssdServiceInfo) {
                            Logger.error("NsdServiceDiscovery", "serviceAdded", dnssdServiceInfo.e(), dnssdServiceInfo.f());
                        }

                        @Override
                        public void a(f.b.c_2 dnssdServiceInfo) {
                            Logger.error("NsdServiceDiscovery", "serviceResolved", dnssdServiceInfo.e(), dnssdServiceInfo.f());
                        }
                    };
                    f.b.a dnssdService = null;
                    dnssdService = dnssdService.w0(serviceType);

                    dnssdService.u0(topLevelServiceListener);
                    dnssdService.o0("_services._dns-sd._udp.local.", topLevelEnumerator);

                    final NsdManager.DiscoveryListener finalDiscoveryListener = discoveryListener;
                    final f.b.a finalDnssdService = dnssdService;
                    // Everything started above is stopped and the set delivered after
                    // timeoutMillis; if an exception is thrown earlier, the callback is never
                    // called and the lock stays held.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            finalDnssdService.z0("_services._dns-sd._udp.local.", topLevelEnumerator);
                            finalDnssdService.E0(topLevelServiceListener);
                            if (useNsd) {
                                browser.stop();
                                browser = null;
                                nsdManager.stopServiceDiscovery(finalDiscoveryListener);
                            }
                            if (multicastLock != null) {
                                multicastLock.release();
                                multicastLock = null;
                            }
                            callback.onResponse(found);
                        }
                    }, timeoutMillis);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DNSSDException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }
}
