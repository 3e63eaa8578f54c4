/*
 * Checks the wtmp log type: the agent runs who on the machine and sends its whole output as one
 * event. The test's stub who prints a list the test rewrites, so changes can be made between the
 * agent's checks.
 */
package com.welterex.logtailer;

import static org.junit.Assert.assertEquals;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.flume.Event;
import org.junit.Rule;
import org.junit.Test;

public class WtmpLogTailerTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void sendsTheOutputOfWhoWhenItChanges() throws Exception {
        // the machine's who prints the users listed in a file of the test
        File users = AgentRig.write(new File(rig.logDir, "users"), "alice pts/0");
        AgentRig.write(new File(rig.binDir, "who"), "cat " + users).setExecutable(true);
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("login", "wtmp", false, "")));
        // The 8 s sleeps give the agent time to run who and send before each change to the list.
        Thread.sleep(8000);

        AgentRig.write(users, "alice pts/0", "bob pts/1");
        Thread.sleep(8000);
        // The list is cut again, but only the first two outputs are expected among the settled
        // events.
        AgentRig.write(users, "bob pts/1");

        rig.events(2);
        List<Event> events = rig.settledEvents();
        // Each body is the full output of who, ending in a newline, rather than one event per
        // line.
        assertEquals(Arrays.asList("alice pts/0\n", "alice pts/0\nbob pts/1\n"), rig.bodies(events));
        assertEquals("linux-login", events.get(0).getHeaders().get("source"));
    }
}
