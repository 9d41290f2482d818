// Stand-in for com.github.druk.dnssd.DNSSD (the RxDNSSD library's DNS-SD entry point, not served on
// Maven Central, and its embedded mDNSResponder is native code). Only the browse call that
// androidsdk/helpers/ServiceDiscovery makes; DNSSDEmbedded does it over the served JmDNS.
package com.github.druk.dnssd;

public abstract class DNSSD {
    /**
     * Browses for services of regType (such as "_http._tcp." or the enumeration type
     * "_services._dns-sd._udp.") until the returned service is stopped. The listener is called on the
     * main looper.
     */
    public abstract DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException;
}
