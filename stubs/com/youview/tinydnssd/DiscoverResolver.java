// Stand-in for com.youview.tinydnssd.DiscoverResolver (tinydnssd, not served; the original rides on
// NsdManager plus raw multicast queries). Discovery and resolution are handed on to the served JmDNS
// (javax.jmdns). All resolvers share one JmDNS instance while any of them runs; it binds to JmDNS's
// default address, or to the system property "net.mdns.interface" when set.
package com.youview.tinydnssd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public class DiscoverResolver {
    private static final String TAG = "DiscoverResolver";

    /** Called on the main looper with every service of the type resolved so far. */
    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private static JmDNS sharedJmDNS;
    private static int running;

    private final String serviceType;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, MDNSDiscover.Result> services = new HashMap<>();
    private JmDNS jmdns;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            synchronized (services) {
                if (services.remove(event.getInfo().getQualifiedName()) == null) {
                    return;
                }
            }
            postServices();
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Inet4Address[] addresses = info.getInet4Addresses();
            // JmDNS may report a service before its TXT record (hasData counts a missing TXT as an
            // empty one); a result is whole only with A, SRV and a received TXT, else a later event brings it.
            if (addresses.length == 0 || !info.hasData() || ((JmDNSImpl) event.getDNS()).getCache()
                    .getDNSEntry(info.getQualifiedName(), DNSRecordType.TYPE_TXT, DNSRecordClass.CLASS_ANY) == null) {
                return;
            }
            MDNSDiscover.Result result = new MDNSDiscover.Result();
            result.a = new MDNSDiscover.A();
            result.a.fqdn = withoutTrailingDot(info.getServer());
            result.a.ipaddr = addresses[0].getHostAddress();
            result.srv = new MDNSDiscover.SRV();
            result.srv.fqdn = withoutTrailingDot(info.getQualifiedName());
            result.txt = new MDNSDiscover.TXT();
            result.txt.fqdn = result.srv.fqdn;
            result.txt.dict = new HashMap<>();
            Enumeration<String> names = info.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = info.getPropertyString(name);
                result.txt.dict.put(name, value != null ? value : "");
            }
            synchronized (services) {
                services.put(info.getQualifiedName(), result);
            }
            postServices();
        }
    };

    /**
     * @param serviceType the service type as NsdManager takes it, such as "_http._tcp".
     */
    public DiscoverResolver(Context context, String serviceType, Listener listener) {
        String type = serviceType.endsWith(".") ? serviceType : serviceType + ".";
        this.serviceType = type.endsWith(".local.") ? type : type + "local.";
        this.listener = listener;
    }

    public synchronized void start() {
        if (jmdns != null) {
            return;
        }
        try {
            jmdns = acquire();
        } catch (IOException e) {
            Log.e(TAG, "cannot start mDNS", e);
            return;
        }
        jmdns.addServiceListener(serviceType, serviceListener);
    }

    public synchronized void stop() {
        if (jmdns == null) {
            return;
        }
        jmdns.removeServiceListener(serviceType, serviceListener);
        jmdns = null;
        release();
    }

    private void postServices() {
        final Map<String, MDNSDiscover.Result> copy;
        synchronized (services) {
            copy = new HashMap<>(services);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DiscoverResolver.this) {
                    if (jmdns == null) {
                        return;
                    }
                }
                listener.onServicesChanged(copy);
            }
        });
    }

    private static String withoutTrailingDot(String name) {
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    private static synchronized JmDNS acquire() throws IOException {
        if (sharedJmDNS == null) {
            sharedJmDNS = JmDNS.create();
        }
        running++;
        return sharedJmDNS;
    }

    /** The last resolver to stop closes the shared instance, off the caller's thread. */
    private static synchronized void release() {
        if (--running > 0) {
            return;
        }
        final JmDNS closing = sharedJmDNS;
        sharedJmDNS = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    closing.close();
                } catch (IOException e) {
                    Log.e(TAG, "cannot close mDNS", e);
                }
            }
        }).start();
    }
}
