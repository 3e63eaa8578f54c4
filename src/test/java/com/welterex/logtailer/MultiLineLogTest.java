/*
 * Checks multi-line entries: with is_multi_lines set, a line that matches timestamp_reg starts a
 * new entry, and later lines that do not match are joined to it with a newline. This holds both in
 * the older rotated file and in the current file.
 */
package com.welterex.logtailer;

import static org.junit.Assert.assertEquals;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class MultiLineLogTest {
    @Rule
    public AgentRig rig = new AgentRig();

    @Test
    public void linesAreJoinedUntilTheNextTimestampInOlderAndCurrentFiles() throws Exception {
        AgentRig.write(new File(rig.logDir, "java.log.1"), "2026-01-01 e1", " at x1", "2026-01-01 e2", " at x2")
                .setLastModified(System.currentTimeMillis() - 3600 * 1000);
        AgentRig.write(new File(rig.logDir, "java.log"), "2026-01-02 e3", " at x3", "2026-01-02 e4", " at x4", "2026-01-02 e5");
        // The pattern ^\d{4}- matches the lines that start with a year, so the lines starting with
        // a space are continuations.
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("java", "java.log*", true, "^\\d{4}-")));

        rig.events(3);
        // Only three entries are expected: both from the older file and the first from the current
        // one, without e4 or e5.
        assertEquals(Arrays.asList("2026-01-01 e1\n at x1", "2026-01-01 e2\n at x2", "2026-01-02 e3\n at x3"),
                rig.bodies(rig.settledEvents()));
    }
}
