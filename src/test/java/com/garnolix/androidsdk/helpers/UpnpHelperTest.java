package com.garnolix.androidsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The router's control URL as RouterDetailsTask and WANSOAPTask find it in the SSDP answers: the
 * gateway's device only, the WANCommonInterfaceConfig service's own controlURL, resolved against
 * the device's LOCATION (no port, relative or absolute path).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpHelperTest {

    private static String description(String firstService, String firstUrl, String secondService, String secondUrl) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><serviceList>"
                + "<service><controlURL>" + firstUrl + "</controlURL><serviceType>urn:schemas-upnp-org:service:" + firstService + ":1</serviceType></service>\n"
                + "<service><serviceType>urn:schemas-upnp-org:service:" + secondService + ":1</serviceType><controlURL>" + secondUrl + "</controlURL></service>"
                + "</serviceList></device></root>";
    }

    @Test
    public void controlUrlIsTheGatewaysWanCommonInterfaceServiceResolvedAgainstItsLocation() {
        SsdpScanner scanner = new SsdpScanner(RuntimeEnvironment.getApplication(), null, 0, 0, null, (GarnoLixCallback<List<SsdpScanner.SsdpResponse>>) null);
        String wan = description("WANIPConnection", "/ipc", "WANCommonInterfaceConfig", "ctl/cmn");
        SsdpScanner.SsdpResponse otherDevice = scanner.new SsdpResponse("", wan, null, "http://127.0.0.2:5000/desc.xml");
        SsdpScanner.SsdpResponse gateway = scanner.new SsdpResponse("", wan, null, "http://127.0.0.1/igd/desc.xml");

        assertEquals("http://127.0.0.1/igd/ctl/cmn", UpnpHelper.findControlUrl(Arrays.asList(otherDevice, gateway), "127.0.0.1"));
        assertNull(UpnpHelper.findControlUrl(Arrays.asList(otherDevice), "127.0.0.1"));
        // controlURL before serviceType, an absolute URL
        assertEquals("http://127.0.0.1:49000/upnp/cmn", UpnpHelper.resolveControlUrl(scanner.new SsdpResponse("",
                description("WANCommonInterfaceConfig", "http://127.0.0.1:49000/upnp/cmn", "WANIPConnection", "/ipc"), null, "http://127.0.0.1:5000/desc.xml"), "127.0.0.1"));
        // the service without a controlURL never takes another service's
        assertNull(UpnpHelper.resolveControlUrl(scanner.new SsdpResponse("",
                description("WANIPConnection", "/ipc", "WANCommonInterfaceConfig", ""), null, "http://127.0.0.1:5000/desc.xml"), "127.0.0.1"));
    }
}
