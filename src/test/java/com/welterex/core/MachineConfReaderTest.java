/*
 * Starts the agent through the rig and rewrites its machine config while it runs. The rig's
 * collector config re-reads that file every second. The tests check that log types are swapped,
 * that broken entries are passed over, and that a changed file_reg is followed. Progress is judged
 * from the events that reach the Flume source and from the status file.
 */
package com.welterex.core;

import static org.junit.Assert.assertEquals;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class MachineConfReaderTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void aLogTypeAddedToTheMachineConfigIsTailedAndOneRemovedStops() throws Exception {
        File app = AgentRig.write(new File(rig.logDir, "app.log"), "a1", "a2");
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log", false, "")));
        // Two lines are written but only one event is awaited, as the newest line read stays with
        // the sender for a while.
        rig.events(1);

        AgentRig.write(new File(rig.logDir, "other.log"), "o1", "o2");
        AgentRig.write(rig.machineConfig(), "{" + rig.machine(rig.machineKey, AgentRig.PASSWORD,
                rig.logType("other", "other.log", false, "")) + "}");
        // Waiting until the status file lists only the new type shows the new config is in force
        // before app.log grows, so a3 and a4 must never be sent.
        rig.await(() -> {
            String status = rig.statusFileText();
            return status.contains("\"other\"") && !status.contains("\"app\"");
        }, "only the log type other in the status file");
        AgentRig.append(app, "a3", "a4");

        rig.events(3);
        // a2 went out before app was dropped, and o2 is still held as the newest line of
        // other.log.
        assertEquals(Arrays.asList("a1", "a2", "o1"), rig.bodies(rig.settledEvents()));
    }

    @Test
    public void aBrokenConfigIsSkippedAndAChangedFilePatternIsApplied() throws Exception {
        AgentRig.write(new File(rig.logDir, "app.log"), "a1", "a2");
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log", false, "")));
        rig.events(1);

        // First a truncated JSON document, then an entry with no user, password or log types; each
        // gets three re-read periods, and the agent must keep running through both.
        AgentRig.write(rig.machineConfig(), "{\"" + rig.machineKey + "\": {");
        Thread.sleep(3000);
        AgentRig.write(rig.machineConfig(), "{\"" + rig.machineKey + "\": {\"machine_name\": \"m\"}}");
        Thread.sleep(3000);
        AgentRig.write(new File(rig.logDir, "other.log"), "o1", "o2");
        // The same type name gets a new file pattern, and need_pause becomes an empty string; "No"
        // is quoted only in need_pause, so the replace touches nothing else.
        AgentRig.write(rig.machineConfig(), "{" + rig.machine(rig.machineKey, AgentRig.PASSWORD,
                rig.logType("app", "other.log", false, "")).replace("\"No\"", "\"\"") + "}");
        // events(1) returns all events drained so far, so the condition holds once o1 appears
        // anywhere among them.
        rig.await(() -> rig.bodies(rig.events(1)).contains("o1"), "o1 from the changed file_reg");
    }
}
