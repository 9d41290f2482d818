package com.garnolix.androidsdk.tasks4;

import android.content.Context;

import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.client.RealtimeClient;
import com.garnolix.androidsdk.client.ScanConfig;
import com.garnolix.androidsdk.tasks3.ReportingLeafTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the configured DNS server directly for the A records of the configured name and compares
 * them with the expected address, which tells whether DNS queries are intercepted on the way.
 */
public class DNSQueryTask extends ReportingLeafTask {
    private final ScanConfig config;

    public static class QueryResult {
        public final String server;
        public final String hostname;
        public final String expected;
        public final List<String> answers;

        QueryResult(String server, String hostname, String expected, List<String> answers) {
            this.server = server;
            this.hostname = hostname;
            this.expected = expected;
            this.answers = answers;
        }

        public boolean matchesExpected() {
            return expected != null && answers.contains(expected);
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("server", server);
                json.put("hostname", hostname);
                json.put("expected", expected);
                json.put("answers", new JSONArray(answers));
                json.put("matchesExpected", matchesExpected());
            } catch (JSONException e) {}
            return json;
        }
    }

    public DNSQueryTask(Context context, RealtimeClient client, ScanConfig config) {
        super(context, client, "DNSQueryTask");
        this.config = config;
    }

    @Override
    protected void performWork() {
        new SafeThread("DNSQueryTask") {
            @Override
            public void run() {
                List<String> answers = new ArrayList<>();
                try {
                    Lookup lookup = new Lookup(config.getDnsUrlToResolve(), Type.A);
                    lookup.setResolver(new SimpleResolver(config.getDnsServer()));
                    // No shared cache: every run asks the server itself.
                    lookup.setCache(null);
                    Record[] records = lookup.run();
                    if (records != null) {
                        for (Record record : records) {
                            answers.add(((ARecord) record).getAddress().getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    // no answer: reported with an empty list
                }
                if (!isCancelled()) {
                    getRealtimeClient().reportDnsQuery(new QueryResult(config.getDnsServer(), config.getDnsUrlToResolve(), config.getDnsExpectedResult(), answers));
                }
                finish(true);
            }
        }.start();
    }
}
