// Stand-in for com.github.druk.dnssd.DNSSDEmbedded (not served; the original runs an embedded native
// mDNSResponder). Browsing is handed on to the served JmDNS (javax.jmdns), which does the real mDNS
// work in plain Java. JmDNS binds to its default address, or to the system property
// "net.mdns.interface" when set.
package com.github.druk.dnssd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class DNSSDEmbedded extends DNSSD {
    private static final String SERVICES_TYPE = "_services._dns-sd._udp.";
    private static final String LOCAL_DOMAIN = "local.";

    private final Handler handler;

    public DNSSDEmbedded(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
        final JmDNS jmdns;
        try {
            jmdns = JmDNS.create();
        } catch (IOException e) {
            throw new DNSSDException("cannot start mDNS", e);
        }
        if (SERVICES_TYPE.equals(regType) || (SERVICES_TYPE + LOCAL_DOMAIN).equals(regType)) {
            return browseServiceTypes(jmdns, listener);
        }
        return browseServices(jmdns, jmdnsType(regType), listener);
    }

    /**
     * The enumeration answers service types in the form DNS-SD gives them: "_http._tcp.local." is
     * reported as serviceName "_http", regType "_tcp.local." and domain ".".
     */
    private DNSSDService browseServiceTypes(final JmDNS jmdns, final BrowseListener listener) throws DNSSDException {
        final Browser browser = new Browser(jmdns);
        browser.typeListener = new ServiceTypeListener() {
            @Override
            public void serviceTypeAdded(ServiceEvent event) {
                String type = event.getType();
                int dot = type.indexOf('.');
                if (dot > 0) {
                    browser.post(listener, true, type.substring(0, dot), type.substring(dot + 1), ".");
                }
            }

            @Override
            public void subTypeForServiceTypeAdded(ServiceEvent event) {
            }
        };
        try {
            jmdns.addServiceTypeListener(browser.typeListener);
        } catch (IOException e) {
            browser.stop();
            throw new DNSSDException("cannot browse service types", e);
        }
        return browser;
    }

    private DNSSDService browseServices(final JmDNS jmdns, final String type, final BrowseListener listener) {
        final Browser browser = new Browser(jmdns);
        final String regType = type.substring(0, type.length() - LOCAL_DOMAIN.length());
        browser.type = type;
        browser.serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                browser.post(listener, true, event.getName(), regType, LOCAL_DOMAIN);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                browser.post(listener, false, event.getName(), regType, LOCAL_DOMAIN);
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
            }
        };
        jmdns.addServiceListener(type, browser.serviceListener);
        return browser;
    }

    /** "_http._tcp" or "_http._tcp." becomes JmDNS's "_http._tcp.local.". */
    private static String jmdnsType(String regType) {
        String type = regType.endsWith(".") ? regType : regType + ".";
        return type.endsWith("." + LOCAL_DOMAIN) ? type : type + LOCAL_DOMAIN;
    }

    private class Browser implements DNSSDService {
        private final JmDNS jmdns;
        private volatile boolean stopped;
        private ServiceTypeListener typeListener;
        private ServiceListener serviceListener;
        private String type;

        Browser(JmDNS jmdns) {
            this.jmdns = jmdns;
        }

        void post(final BrowseListener listener, final boolean found, final String serviceName, final String regType, final String domain) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        return;
                    }
                    if (found) {
                        listener.serviceFound(Browser.this, 0, 0, serviceName, regType, domain);
                    } else {
                        listener.serviceLost(Browser.this, 0, 0, serviceName, regType, domain);
                    }
                }
            });
        }

        @Override
        public void stop() {
            stopped = true;
            if (typeListener != null) {
                jmdns.removeServiceTypeListener(typeListener);
            }
            if (serviceListener != null) {
                jmdns.removeServiceListener(type, serviceListener);
            }
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
