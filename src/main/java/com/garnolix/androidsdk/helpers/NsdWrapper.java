package com.garnolix.androidsdk.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Keep;

import com.garnolix.androidsdk.GarnoLixCallback;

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
    private final Set<d.d.a.a> listeners = Build.VERSION.SDK_INT >= 16 ? new HashSet<d.d.a.a>() : null;
    private final GarnoLixCallback<Set<NsdService>> callback;
    private final Handler handler;
    private Context context;
    private final Set<String> serviceTypes;


    @Keep
    public NsdWrapper(Context context, Set<String> services, GarnoLixCallback<Set<NsdService>> callback) {
        serviceTypes = services;
        this.callback = callback;
        handler = GarnoLixCallback.getHandler();
        this.context = context;
    }

    @SuppressLint("NewApi")
    public void discover(final int timeoutMillis, final boolean recurse) {
        for (final String service : serviceTypes) {
            final d.d.a.a listener = new d.d.a.a(
                    context,
                    service,
                    new d.d.a.a.d_2() {
                        @Override
                        public void a(Map<String, d.d.a.b_2.c_2> results) {
                            for (d.d.a.b_2.c_2 entry : results.values()) {
                                services.add(new NsdService(entry.a.c, entry.a.a, entry.b.a, service, entry.c.c));
                            }
                        }
                    });

            // Listeners are kept so the timer can call s() on each one when the window ends.
            listeners.add(listener);
            listener.q();
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                for (d.d.a.a listener : listeners) {
                    listener.s();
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
