package com.garnolix.networkanalyzer;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's part for a connection opened on the Wi-Fi network: Android looks names up through
 * that network's DNS, which Robolectric's Network lacks, so they resolve as the JVM resolves them.
 */
@Implements(Network.class)
public class ShadowNetworkLookup extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
