package com.welterex.logtailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class MissingLogFileTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void aMissingFileIsReportedWithBoundedSessionsAndReadOnceItAppears() throws Exception {
        String wrongPasswordKey = "localhost:" + rig.sshd.getPort();
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log*", false, "")),
                rig.machine(wrongPasswordKey, "wrong", rig.logType("app", "app.log*", false, "")));

        rig.await(() -> {
            String status = rig.statusFileText();
            return status.contains("LogFileNotFound") && status.contains("Disconnected");
        }, "LogFileNotFound and Disconnected in the status file");
        int most = 0;
        for (int i = 0; i < 30; i++) {
            most = Math.max(most, rig.sshd.getActiveSessions().size());
            Thread.sleep(500);
        }
        assertTrue("open sessions: " + most, most <= 4);

        AgentRig.write(new File(rig.logDir, "app.log"), "l1", "l2", "l3");
        assertEquals(Arrays.asList("l1", "l2"), rig.bodies(rig.events(2)));
    }
}
