package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.net.InetAddress;

/**
 * Resolves each configured hostname, through the system resolver or, when the entry names one,
 * through its own DNS server, and reports the address found (null when none).
 */
public class DNSLookupTask extends ReportingLeafTask {
    private final ScanConfig config;

    public DNSLookupTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "DNSLookupTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        new SafeThread("DNSLookupTask") {
            @Override
            public void run() {
                for (ScanConfig.DnsLookup entry : config.getDnsLookups()) {
                    if (isCancelled()) {
                        break;
                    }
                    getRealtimeClient().reportDnsResult(entry.hostname, resolve(entry), entry.customServer, entry.reverseMatch);
                }
                finish(true);
            }
        }.start();
    }

    private static String resolve(ScanConfig.DnsLookup entry) {
        try {
            if (entry.customServer == null || entry.customServer.isEmpty()) {
                return InetAddress.getByName(entry.hostname).getHostAddress();
            }
            Lookup lookup = new Lookup(entry.hostname, Type.A);
            lookup.setResolver(new SimpleResolver(entry.customServer));
            // No shared cache: every run asks the server itself.
            lookup.setCache(null);
            Record[] records = lookup.run();
            return records == null || records.length == 0 ? null : ((ARecord) records[0]).getAddress().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
