package com.garnolix.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnolix.androidsdk.logging.CrashlyticsLog;

import java.util.UUID;

/**
 * Keeps one random client UUID per install in the "GarnoLixSharedPreferencesStore" private
 * preferences, plus per-API-key "hasCreatedClient" flags.
 */
public class ClientIdStore {
    private static final Object lock = new Object();
    private final SharedPreferences prefs;

    public ClientIdStore(Context context) {
        this.prefs = context.getSharedPreferences("GarnoLixSharedPreferencesStore", Context.MODE_PRIVATE);
    }

    public UUID getOrCreateClientId() {
        // The static lock makes read-then-create atomic across all instances in the process, so
        // two callers cannot each generate and store a different id.
        synchronized (lock) {
            String clientId = prefs.getString("clientId", null);
            CrashlyticsLog.log("clientId pulled from SharedPreferences. clientId: "+clientId);
            CrashlyticsLog.setCustomKey("client_id", clientId);
            if (clientId == null) {
                clientId = UUID.randomUUID().toString();
                CrashlyticsLog.log("clientId was null, creating clientId: "+clientId);
                CrashlyticsLog.setCustomKey("client_id", clientId);
                // commit() writes synchronously, so the id is on disk before it is returned.
                prefs.edit().putString("clientId", clientId).commit();

            }
            // Throws IllegalArgumentException if the stored string is not a valid UUID.
            return UUID.fromString(clientId);
        }
    }

    public void setClientId(UUID clientId) {
        synchronized (lock) {
            CrashlyticsLog.log("Settings setClientId(). clientId: "+clientId);
            CrashlyticsLog.setCustomKey("client_id", clientId.toString());
            prefs.edit().putString("clientId", clientId.toString()).commit();
        }
    }

    /**
     * The flag is keyed per API key; an unknown key reads as false.
     */
    public boolean hasCreatedClient(String apiKey) {
        return prefs.getBoolean("hasCreatedClient-"+apiKey, false);
    }
    public void setHasCreatedClient(String apiKey, boolean hasCreatedClient) {
        prefs.edit().putBoolean("hasCreatedClient-"+apiKey, hasCreatedClient).apply();
    }
}
