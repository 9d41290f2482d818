package com.garnolix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the tests that need multicast or a privileged port in a network namespace of their own, with
 * only loopback, multicast and broadcast routed to it: nothing they send can reach a real network.
 * One child JVM (unshare -rn: a user namespace maps us to root, so port 53 can be bound) runs them
 * all with JUnit; their names are outside surefire's includes, so surefire does not run them on the
 * host's network.
 */
public class NetworkNamespaceTest {
    private static final List<String> TESTS = Arrays.asList(
            "com.garnolix.androidsdk.MulticastScan",
            "com.garnolix.androidsdk.helpers.ServiceDiscoveryScan");

    @Test
    public void multicastTestsPassInTheirOwnNetworkNamespace() throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("unshare", "-rn", "sh", "-c",
                "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo src 127.0.0.1"
                        + " && ip route add 255.255.255.255/32 dev lo src 127.0.0.1 && exec \"$@\"", "sh",
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path")));
        // surefire's argLine (robolectric.usePreinstrumentedJars) and any other Robolectric setting
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("robolectric.")) command.add("-D" + name + "=" + System.getProperty(name));
        }
        command.add(JUnitCore.class.getName());
        command.addAll(TESTS);
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = child.getInputStream()) {
                in.transferTo(output);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        boolean ended = child.waitFor(150, TimeUnit.SECONDS);
        if (!ended) child.destroyForcibly().waitFor();
        reader.join(5000);
        String shown = output.toString(StandardCharsets.UTF_8);
        assertTrue("the namespace's tests did not end in time:\n" + shown, ended);
        assertEquals(shown, 0, child.exitValue());
    }
}
