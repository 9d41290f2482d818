// Stand-in for com.youview.tinydnssd.MDNSDiscover (tinydnssd, not served): only its Result type and
// the record fields that androidsdk/helpers/NsdWrapper reads. DiscoverResolver fills them from JmDNS.
package com.youview.tinydnssd;

import java.util.Map;

public class MDNSDiscover {
    public static class Record {
        /** Record owner name, without the trailing dot. */
        public String fqdn;
    }

    /** Address record of the host that offers the service. */
    public static class A extends Record {
        public String ipaddr;
    }

    /** Service record; its owner name is the service instance ("name._http._tcp.local"). */
    public static class SRV extends Record {
    }

    /** TXT record of the service instance, as key/value pairs. */
    public static class TXT extends Record {
        public Map<String, String> dict;
    }

    /** One resolved service instance. */
    public static class Result {
        public A a;
        public SRV srv;
        public TXT txt;
    }
}
