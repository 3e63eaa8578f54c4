/*
 * Checks the agent's first start and its command line. With a pattern that matches a rotated file
 * and a current one, the older file's lines go out first, then the current file's, each with the
 * headers the agent adds. Run with no arguments, main only prints a request for the config path.
 */
package com.welterex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welterex.AgentRig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Event;
import org.junit.Rule;
import org.junit.Test;

public class RemoteLogAgentTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void tailsTheNewestFileAndSendsOlderOnesAtAFirstStart() throws Exception {
        File older = AgentRig.write(new File(rig.logDir, "app.log.1"), "old1", "old2");
        // An mtime an hour in the past makes app.log.1 the older of the two matched files.
        older.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        AgentRig.write(new File(rig.logDir, "app.log"), "a1", "a2", "a3");

        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log*", false, "")));

        // Four of the five lines are expected now; a3, the newest, is held back until the wait
        // below.
        List<Event> events = rig.events(4);
        assertEquals(Arrays.asList("old1", "old2", "a1", "a2"), rig.bodies(events));
        Map<String, String> headers = new HashMap<>();
        headers.put("hostname", rig.machineKey);
        headers.put("logtype", "app");
        headers.put("source", "linux-app");
        headers.put("isnull", "false");
        Map<String, String> sent = new HashMap<>(events.get(0).getHeaders());
        // The timestamp header holds nanoseconds, so dividing by 1,000,000 gives milliseconds to
        // compare with the clock. It is removed so the other headers can be compared exactly.
        long nanos = Long.parseLong(sent.remove("timestamp"));
        assertTrue(Math.abs(nanos / 1000000L - System.currentTimeMillis()) < 60000);
        assertEquals(headers, sent);

        // the last line, held for a batch, goes out once the sender's time limit (1 min) has passed
        Thread.sleep(20000);
        // events(5) polls for up to another 60 s after the 20 s sleep, so the one-minute limit has
        // time to run out.
        assertEquals(Arrays.asList("old1", "old2", "a1", "a2", "a3"), rig.bodies(rig.events(5)));
    }

    @Test
    public void withoutAConfigPathItAsksForOne() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main runs in this JVM, so its output is caught by swapping System.out, and the finally
        // block restores it even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            RemoteLogAgent.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("please input the config file path"));
    }
}
