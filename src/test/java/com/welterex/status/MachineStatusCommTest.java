/*
 * Talks to the agent's Thrift status service on the rig's statusPort. It reads the JSON status of
 * one machine or of all machines, and pauses and resumes reading either by machine key or for
 * every machine. Events at the Flume source confirm that a pause stops sending and a resume sends
 * the held lines.
 */
package com.welterex.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welterex.AgentRig;

import java.io.File;
import java.util.Arrays;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;

public class MachineStatusCommTest {
    @Rule
    public AgentRig rig = new AgentRig();

    private String status(MachineStatusComm.Client client) throws Exception {
        // The reply is a JSON object keyed by machine key. A missing machine gives null, so
        // awaitStatus keeps polling.
        JSONObject machine = (JSONObject) ((JSONObject) JSONValue.parse(client.getStatusByIp(rig.machineKey))).get(rig.machineKey);
        return machine == null ? null : ((JSONObject) ((JSONObject) machine.get("log_info")).get("app")).get("status").toString();
    }

    private void awaitStatus(MachineStatusComm.Client client, String expected) throws Exception {
        rig.await(() -> expected.equals(status(client)), "status " + expected);
    }

    @Test
    public void reportsLiveStatusAndPausesAndResumes() throws Exception {
        File log = AgentRig.write(new File(rig.logDir, "app.log"), "a1", "a2");
        rig.startAgent(rig.machine(rig.machineKey, AgentRig.PASSWORD, rig.logType("app", "app.log", false, "")));
        rig.events(1);

        // The status port was free when the rig picked it, so connecting fails until the agent
        // listens there.
        rig.await(this::isListening, "status service");
        TSocket socket = new TSocket("127.0.0.1", rig.statusPort);
        socket.open();
        MachineStatusComm.Client client = new MachineStatusComm.Client(new TBinaryProtocol(socket));

        awaitStatus(client, "Running");
        JSONObject all = (JSONObject) JSONValue.parse(client.getAllStatus());
        JSONObject app = (JSONObject) ((JSONObject) ((JSONObject) all.get(rig.machineKey)).get("log_info")).get("app");
        // log_count is 2 for the two lines read, though only a1 has been sent.
        assertEquals(2L, app.get("log_count"));
        // A key the agent has no machine for gives an empty JSON object.
        assertEquals("{}", client.getStatusByIp("127.0.0.2:22"));

        assertTrue(client.PauseByIp(rig.machineKey));
        awaitStatus(client, "Paused");
        AgentRig.append(log, "p1", "p2");
        Thread.sleep(3000);
        // events(1) returns all events so far, so the list proves nothing beyond a1 was sent while
        // paused.
        assertEquals(Arrays.asList("a1"), rig.bodies(rig.events(1)));

        assertTrue(client.ResumeAll());
        awaitStatus(client, "Running");
        // After the resume a2 and p1 go out, and p2 is held as the newest line.
        assertEquals(Arrays.asList("a1", "a2", "p1"), rig.bodies(rig.events(3)));

        assertTrue(client.PauseAll());
        awaitStatus(client, "Paused");
        assertTrue(client.ResumeByIp(rig.machineKey));
        awaitStatus(client, "Running");
        socket.close();
    }

    private boolean isListening() {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", rig.statusPort)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
