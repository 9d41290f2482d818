// Stand-in (loopback) for the DNS server the scan config names (dnsServer, the gateway's resolver): answers A queries from the hosts file.
package com.garnolix.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for a DNS server on loopback (the scan's dnsServer, which dnsjava's SimpleResolver asks
 * on port 53): a UDP server that answers A queries from /etc/hosts, as a home router's resolver
 * (dnsmasq) serves its hosts file. Names it does not know get NXDOMAIN.
 */
public class DnsStandIn {
    private final DatagramSocket socket;
    private volatile boolean running = true;

    public DnsStandIn(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "dns-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(buffer, packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private static byte[] answer(Message query) throws IOException {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) response.getHeader().setFlag(Flags.RD);
        Record question = query.getQuestion();
        response.addRecord(question, Section.QUESTION);
        List<InetAddress> addresses = hosts(question.getName().toString(true));
        if (addresses.isEmpty()) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.A) {
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) response.addRecord(new ARecord(question.getName(), question.getDClass(), 60, address), Section.ANSWER);
            }
        }
        return response.toWire();
    }

    /** The addresses /etc/hosts gives the name. */
    private static List<InetAddress> hosts(String name) throws IOException {
        List<InetAddress> addresses = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/etc/hosts"), StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(name)) addresses.add(InetAddress.getByName(fields[0]));
            }
        }
        return addresses;
    }
}
