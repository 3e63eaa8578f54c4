/*
 * Starts the receiver ThriftSourceProtocolImpl in a background thread on a free port. It then
 * sends one formatted event with FlumeEventSender and checks that the receiver printed it, going
 * by the source header value in the captured standard output.
 */
package com.welterex.test;

import static org.junit.Assert.assertTrue;

import com.welterex.core.EventFormatter;
import com.welterex.core.FlumeAddress;
import com.welterex.core.FlumeEventSender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.flume.Event;
import org.junit.Test;

public class ThriftSourceProtocolImplTest {

    @Test
    public void printsEachEventTheAgentSends() throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket, then given to main as its
        // only argument.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] args = {String.valueOf(port)};
        Thread server = new Thread(() -> {
            try {
                ThriftSourceProtocolImpl.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The thread is a daemon, so a main that keeps serving does not keep the JVM alive after
        // the test.
        server.setDaemon(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // autoflush makes the receiver thread's prints reach the buffer without an explicit flush.
        System.setOut(new PrintStream(printed, true));
        try {
            server.start();
            // The one-second pause gives the receiver time to bind before the send.
            Thread.sleep(1000);
            ArrayList<Event> events = new ArrayList<>();
            events.add(EventFormatter.format_event_log("hello receiver", "app", "127.0.0.1:22"));
            assertTrue(new FlumeEventSender(new FlumeAddress("127.0.0.1", port)).send_event_in_batch(events));
        } finally {
            System.setOut(out);
        }
        // linux-app is the source header value built from the type app, the "linux-" prefix also
        // checked in LibraryCallsTest.
        assertTrue(printed.toString(), printed.toString().contains("linux-app"));
    }
}
