// Stand-in for com.github.druk.dnssd.DNSSDException (not served): the checked error of a DNS-SD call.
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
