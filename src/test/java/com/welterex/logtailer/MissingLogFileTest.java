/*
 * Covers machines the agent cannot read from: a pattern with no file yet, a wrong password, an
 * unknown host key, and a port with no server at start. The status file must report each case, and
 * sessions on the rig's server must stay few while the agent retries. Reading must begin once the
 * file appears or the server comes up.
 */
package com.welterex.logtailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class MissingLogFileTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void aMissingFileIsReportedWithBoundedSessionsAndReadOnceItAppears() throws Exception {
        // This is the same server and host key as machineKey, reached as localhost, which the rig
        // also trusts, so only the password is wrong.
        String wrongPasswordKey = "localhost:" + rig.sshd.getPort();
        // a host whose key is not in known_hosts
        String unknownHostKey = "127.0.0.1:" + rig.startSsh(0).getPort();
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log*", false, "")),
                rig.machine(wrongPasswordKey, "wrong", rig.logType("app", "app.log*", false, "")),
                rig.machine(unknownHostKey, AgentRig.PASSWORD, rig.logType("app", "app.log*", false, "")));

        rig.await(() -> {
            String status = rig.statusFileText();
            // split with limit -1 gives one more piece than there are matches, so a length of 3
            // means exactly two Disconnected entries, for the two machines that cannot log in.
            return status.contains("LogFileNotFound") && status.split("Disconnected", -1).length == 3;
        }, "LogFileNotFound and two machines Disconnected in the status file");
        // For 15 s, samples the sessions open on the first server, which both the working machine
        // and the wrong-password one connect to; the most seen must not pass 4.
        int most = 0;
        for (int i = 0; i < 30; i++) {
            most = Math.max(most, rig.sshd.getActiveSessions().size());
            Thread.sleep(500);
        }
        assertTrue("open sessions: " + most, most <= 4);

        AgentRig.write(new File(rig.logDir, "app.log"), "l1", "l2", "l3");
        // l3 is held as the newest line, so only l1 and l2 are expected.
        assertEquals(Arrays.asList("l1", "l2"), rig.bodies(rig.events(2)));
    }

    @Test
    public void aMachineUnreachableAtStartIsReadOnceItCanBeReached() throws Exception {
        File log = AgentRig.write(new File(rig.logDir, "app.log"), "l1", "l2", "l3");
        File users = AgentRig.write(new File(rig.logDir, "users"), "alice pts/0");
        // who on this machine prints a fixed user list, so the login type also has output to send
        // once it connects.
        AgentRig.write(new File(rig.binDir, "who"), "cat " + users).setExecutable(true);
        int port = AgentRig.freePort();
        // The port is trusted before any server listens on it, so the server started later with
        // the shared host key is accepted.
        rig.trust("127.0.0.1", port);
        rig.startAgent(rig.machine("127.0.0.1:" + port, AgentRig.PASSWORD,
                rig.logType("app", "app.log", false, "") + ", " + rig.logType("login", "wtmp", false, "")));
        // Both log types of the unreachable machine must show Disconnected.
        rig.await(() -> rig.statusFileText().split("Disconnected", -1).length == 3, "both logs Disconnected");

        // Starts a server on the port the agent has been failing to reach.
        rig.startSsh(port);
        rig.events(3);
        AgentRig.append(log, "l4");
        List<String> bodies = rig.bodies(rig.events(4));
        // containsAll is used because events of the two log types may arrive in either order; the
        // who output comes as one body with its newline.
        assertTrue(bodies.toString(), bodies.containsAll(Arrays.asList("l1", "l2", "l3", "alice pts/0\n")));
    }
}
