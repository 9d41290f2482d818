package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Keep;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one discovery listener per service type for a fixed window, collects every service found
 * into a single set, and posts that set to the callback on the shared handler.
 */
public class NsdWrapper {
    /**
     * Duplicates collapse through NsdService.equals, which compares host and service type.
     */
    private final Set<NsdService> services = new HashSet<>();
    private boolean running = false;
    private final Set<DiscoverResolver> listeners = Build.VERSION.SDK_INT >= 16 ? new HashSet<DiscoverResolver>() : null;
    private final GarnoLixCallback<Set<NsdService>> callback;
    private final Handler handler;
    private Context context;
    private final Set<String> serviceTypes;


    @Keep
    public NsdWrapper(Context context, Set<String> serviceTypes, GarnoLixCallback<Set<NsdService>> callback) {
        this.serviceTypes = serviceTypes;
        this.callback = callback;
        handler = GarnoLixCallback.getHandler();
        this.context = context;
    }

    @SuppressLint("NewApi")
    public void discover(final int timeoutMillis, final boolean recurse) {
        for (final String service : serviceTypes) {
            final DiscoverResolver listener = new DiscoverResolver(
                    context,
                    service,
                    new DiscoverResolver.Listener() {
                        @Override
                        public void onServicesChanged(Map<String, MDNSDiscover.Result> results) {
                            for (MDNSDiscover.Result entry : results.values()) {
                                services.add(new NsdService(entry.a.ipaddr, entry.a.fqdn, entry.srv.fqdn, service, entry.txt.dict));
                            }
                        }
                    });

            // Listeners are kept so the timer can call stop() on each one when the window ends.
            listeners.add(listener);
            listener.start();
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                for (DiscoverResolver listener : listeners) {
                    listener.stop();
                }
                // Cleared so that a second pass holds only its own listeners.
                listeners.clear();
                if (recurse) {
                    discover(timeoutMillis, false);
                } else {
                    // The callback receives the same set instance that this object fills.
                    callback.postResponse(handler, services);
                }
            }
        }, timeoutMillis);
    }
    public class NsdService {
        public final String host, instanceName, address, serviceType;
        public final Map<String, String> attributes;
        public final String friendlyName;
        public NsdService(String host, String address, String instanceName, String serviceType, Map<String, String> attributes) {
            this.host = host;
            this.instanceName = instanceName;
            this.address = address;
            this.serviceType = serviceType;
            this.attributes = attributes;
            // friendlyName uses a non-empty "fn" attribute and otherwise falls back to
            // instanceName. attributes must not be null.
            if (attributes.containsKey("fn") && attributes.get("fn").length() > 0) {
                this.friendlyName = attributes.get("fn");
            } else {
                this.friendlyName = instanceName;
            }
        }
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof NsdService)) {
                return false;
            }
            NsdService other = (NsdService)o;
            // Equality joins host and service type, so one host advertising two types yields two
            // entries. hashCode uses host alone.
            return (other.host + other.serviceType).equals(this.host + this.serviceType);
        }
        @Override
        public int hashCode() {
            return this.host.hashCode();
        }
    }


}
