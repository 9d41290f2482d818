// Stand-in (loopback, in a test's own network namespace) for the home router's UPnP Internet Gateway Device: SSDP, device description, WAN counters over SOAP.
package com.garnolix.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a router's UPnP Internet Gateway Device on loopback. It answers SSDP M-SEARCH
 * requests on 239.255.255.250:1900 and announces itself there (NOTIFY ssdp:alive) every
 * announceMillis, serves its device description over HTTP, and answers the
 * WANCommonInterfaceConfig SOAP actions (GetTotalBytesSent/Received, GetTotalPacketsSent/Received,
 * GetCommonLinkProperties) with the counters of its WAN interface, which here is the namespace's
 * loopback (/proc/net/dev). Multicast stays off the real network only in a network namespace.
 */
public class UpnpRouterStandIn implements LoopbackHttpServer.Handler {
    static final String GROUP = "239.255.255.250";
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String WAN_DEVICE_TYPE = "urn:schemas-upnp-org:device:WANDevice:1";
    static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    static final String INTERFACE = "lo";

    private final LoopbackHttpServer server;
    private final MulticastSocket listener;
    private final MulticastSocket sender;
    private final ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ssdp-announce");
        thread.setDaemon(true);
        return thread;
    });
    private final String udn = "uuid:" + UUID.randomUUID();
    private volatile boolean running = true;

    public UpnpRouterStandIn(int announceMillis) throws IOException {
        server = new LoopbackHttpServer(0);
        server.addHandler(this);
        InetAddress group = InetAddress.getByName(GROUP);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
        // Bound to the group address, so the scanners on port 1900 get the unicast replies
        listener = new MulticastSocket(new InetSocketAddress(group, 1900));
        listener.joinGroup(new InetSocketAddress(group, 1900), loopback);
        sender = new MulticastSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        sender.setNetworkInterface(loopback);
        Thread thread = new Thread(this::listen, "ssdp-device");
        thread.setDaemon(true);
        thread.start();
        announcer.scheduleAtFixedRate(() -> send(message("NOTIFY * HTTP/1.1", "HOST: " + GROUP + ":1900", "NT: upnp:rootdevice", "NTS: ssdp:alive",
                "USN: " + udn + "::upnp:rootdevice"), new InetSocketAddress(group, 1900)), 0, announceMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        announcer.shutdownNow();
        listener.close();
        sender.close();
        server.stop();
    }

    public String getDescriptionUrl() {
        return server.getBaseUrl() + "/rootDesc.xml";
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                listener.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(request, "ST");
                if (!request.startsWith("M-SEARCH") || st == null) continue;
                if (st.equals("ssdp:all")) st = "upnp:rootdevice";
                if (Arrays.asList("upnp:rootdevice", udn, DEVICE_TYPE, WAN_DEVICE_TYPE, SERVICE_TYPE).contains(st)) {
                    send(message("HTTP/1.1 200 OK", "EXT:", "ST: " + st, "USN: " + (st.equals(udn) ? udn : udn + "::" + st)), packet.getSocketAddress());
                }
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private String message(String first, String... headers) {
        StringBuilder message = new StringBuilder(first).append("\r\n");
        for (String header : headers) message.append(header).append("\r\n");
        message.append("CACHE-CONTROL: max-age=1800\r\nLOCATION: ").append(getDescriptionUrl())
                .append("\r\nSERVER: Linux UPnP/1.0 loopback-igd/1.0\r\n\r\n");
        return message.toString();
    }

    private void send(String message, SocketAddress to) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            sender.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            if (running) e.printStackTrace();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    @Override
    public boolean handle(LoopbackHttpServer.Exchange exchange) throws IOException {
        if (exchange.method.equals("GET") && exchange.path.equals("/rootDesc.xml")) {
            exchange.respond(200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (!exchange.method.equals("POST") || !exchange.path.equals("/ctl/CmnIfCfg")) return false;
        // SOAPAction: "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent"
        String soapAction = String.valueOf(exchange.header("SOAPAction")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String body = exchange.bodyText();
        String values = soapAction.startsWith(SERVICE_TYPE + "#") && body.contains(":" + action + " ") ? values(action) : null;
        if (values == null) {
            exchange.respond(500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription></UPnPError>"
                    + "</detail></s:Fault>").getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.respond(200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\">" + values
                    + "</u:" + action + "Response>").getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /** The action's out arguments, or null for an action the service does not have. */
    private static String values(String action) throws IOException {
        // /proc/net/dev: "lo: rxBytes rxPackets (6 more) txBytes txPackets ..."; UPnP counters are ui4
        long[] counters = new long[16];
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"), StandardCharsets.US_ASCII);
        for (String line : lines) {
            String[] parts = line.trim().split("[:\\s]+");
            if (parts[0].equals(INTERFACE)) {
                for (int i = 0; i < counters.length; i++) counters[i] = Long.parseLong(parts[i + 1]) & 0xffffffffL;
            }
        }
        switch (action) {
            case "GetTotalBytesSent": return "<NewTotalBytesSent>" + counters[8] + "</NewTotalBytesSent>";
            case "GetTotalBytesReceived": return "<NewTotalBytesReceived>" + counters[0] + "</NewTotalBytesReceived>";
            case "GetTotalPacketsSent": return "<NewTotalPacketsSent>" + counters[9] + "</NewTotalPacketsSent>";
            case "GetTotalPacketsReceived": return "<NewTotalPacketsReceived>" + counters[1] + "</NewTotalPacketsReceived>";
            case "GetCommonLinkProperties": return "<NewWANAccessType>Ethernet</NewWANAccessType><NewLayer1UpstreamMaxBitRate>1000000000</NewLayer1UpstreamMaxBitRate>"
                    + "<NewLayer1DownstreamMaxBitRate>1000000000</NewLayer1DownstreamMaxBitRate><NewPhysicalLinkStatus>Up</NewPhysicalLinkStatus>";
            default: return null;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>\r\n";
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n<deviceType>" + DEVICE_TYPE + "</deviceType>\n<friendlyName>Loopback gateway</friendlyName>\n"
                + "<manufacturer>stand-in</manufacturer>\n<modelName>loopback-igd</modelName>\n<UDN>" + udn + "</UDN>\n"
                + "<deviceList>\n<device>\n<deviceType>" + WAN_DEVICE_TYPE + "</deviceType>\n<friendlyName>WAN</friendlyName>\n<UDN>" + udn + "-wan</UDN>\n"
                + "<serviceList>\n<service>\n<serviceType>" + SERVICE_TYPE + "</serviceType>\n<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId>\n"
                + "<SCPDURL>/WANCfg.xml</SCPDURL>\n<controlURL>/ctl/CmnIfCfg</controlURL>\n<eventSubURL>/evt/CmnIfCfg</eventSubURL>\n</service>\n</serviceList>\n"
                + "</device>\n</deviceList>\n</device>\n</root>\n";
    }
}
