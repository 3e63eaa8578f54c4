/*
 * Mimics logrotate on a tailed file pattern. The tests check that no line already read is sent
 * again, that the new file is taken up, and that after a restart reading resumes from the position
 * the agent recorded. The status helpers read that position, as a line count and an inode, from
 * the agent's status file.
 */
package com.welterex.logtailer;

import static org.junit.Assert.assertEquals;

import com.welterex.AgentRig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;

public class LogRotationTest {
    @Rule
    public AgentRig rig = new AgentRig();

    private File file(String name) {
        return new File(rig.logDir, name);
    }

    /**
     * Returns null until the status text holds this machine, so awaitStatus keeps polling; once
     * the machine is there, its app entry is expected.
     */
    private Object status(String key) throws Exception {
        JSONObject all = (JSONObject) JSONValue.parse(rig.statusFileText());
        if (all == null || all.get(rig.machineKey) == null) {
            return null;
        }
        JSONObject info = (JSONObject) ((JSONObject) all.get(rig.machineKey)).get("log_info");
        return ((JSONObject) info.get("app")).get(key);
    }

    private void awaitStatus(String key, Object value) throws Exception {
        rig.await(() -> value.equals(status(key)), key + " " + value + " in the status file");
    }

    private void startFirstAndRotate() throws Exception {
        // Two hours and one hour back keep app.log.1 older than app.log, so the start sends old1,
        // old2, a1 and a2 and holds a3.
        AgentRig.write(file("app.log.1"), "old1", "old2").setLastModified(System.currentTimeMillis() - 7200 * 1000);
        AgentRig.write(file("app.log"), "a1", "a2", "a3").setLastModified(System.currentTimeMillis() - 3600 * 1000);
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log*", false, "")));
        rig.events(4);

        // as logrotate does: each file moves up one number, and a new app.log is made
        file("app.log.1").renameTo(file("app.log.2"));
        file("app.log").renameTo(file("app.log.1"));
        // The renamed file keeps its inode under the name app.log.1, while this new app.log gets a
        // fresh inode.
        AgentRig.write(file("app.log"), "b1", "b2", "b3");
    }

    @Test
    public void aRotatedFileIsFollowedWithNoLineTwiceAndNoneLost() throws Exception {
        // the machine's ls shows inode numbers past 32 bits, as large file systems have
        AgentRig.write(new File(rig.binDir, "ls"), "/bin/ls \"$@\" | sed -E 's/^( *)([0-9]+) /\\1400000000\\2 /'")
                .setExecutable(true);
        // The ls wrapper in binDir puts 400000000 in front of each inode number at the start of a
        // line, so inode 1234 is shown as 4000000001234, which is above 2^32.
        startFirstAndRotate();
        rig.events(7);
        // Seven lines are old1 to a3 plus b1 and b2. b3 is held, and no line of the renamed file
        // comes twice.
        assertEquals(Arrays.asList("old1", "old2", "a1", "a2", "a3", "b1", "b2"), rig.bodies(rig.settledEvents()));
    }

    @Test
    public void aRestartAfterARotationResumesAfterTheLastLineRead() throws Exception {
        startFirstAndRotate();
        rig.events(7);
        // 3 is the line count of the new app.log, b1 to b3. Waiting for it makes sure that
        // position is saved before the agent is killed. The value is 3L because json-simple parses
        // integers as Long.
        awaitStatus("last_read_line", 3L);
        rig.stopAgent();

        AgentRig.append(file("app.log"), "b4", "b5", "b6");
        // With no arguments the machine config from the first run is kept, and only the collector
        // config is written again.
        rig.startAgent();
        // Nine events are the seven from before the restart plus b4 and b5; b6 is held.
        List<String> bodies = rig.bodies(rig.events(9));
        // b3 was read but still held by the sender when the agent was stopped
        assertEquals(Arrays.asList("b4", "b5"), bodies.subList(7, bodies.size()));

        file("app.log.2").renameTo(file("app.log.3"));
        file("app.log.1").renameTo(file("app.log.2"));
        file("app.log").renameTo(file("app.log.1"));
        AgentRig.write(file("app.log"), "c1", "c2", "c3");
        // Twelve events are the seven from the first run plus b4, b5, b6, c1 and c2; c3 is held.
        rig.events(12);
        // the agent has taken the new file as its current one
        awaitStatus("current_inode_num", ((Number) Files.getAttribute(file("app.log").toPath(), "unix:ino")).longValue());
        bodies = rig.bodies(rig.settledEvents());
        // b6 comes from the file just renamed away and c1 and c2 from the new one, with nothing
        // sent twice.
        assertEquals(Arrays.asList("b4", "b5", "b6", "c1", "c2"), bodies.subList(7, bodies.size()));
    }
}
