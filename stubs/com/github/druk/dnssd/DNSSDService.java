// Stand-in for com.github.druk.dnssd.DNSSDService (not served): the handle of a running browse.
package com.github.druk.dnssd;

public interface DNSSDService {
    /** Stops the operation; no callback follows. */
    void stop();
}
