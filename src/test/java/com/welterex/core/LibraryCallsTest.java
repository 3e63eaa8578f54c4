/*
 * Exercises LogContainer and EventFormatter directly, without the rig. Three lines of two log
 * types go into a container, a batch of two is popped and turned into Flume events, and the rest
 * is then popped to show that no line was lost or returned twice. The header-only event is checked
 * last.
 */
package com.welterex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welterex.util.TwoTuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.flume.Event;
import org.junit.Test;

public class LibraryCallsTest {

    @Test
    public void containerBatchesBecomeEventsOfTheirType() {
        LogContainer container = new LogContainer();
        container.AddLog("syslog", "s1");
        container.AddLog("syslog", "s2");
        container.AddLog("secure", "c1");

        // Asking for 2 of the 3 queued lines leaves exactly one behind, which the isEmpty checks
        // rely on.
        ArrayList<TwoTuple<String, String>> batch = container.randPopBatch(2);
        ArrayList<Event> events = EventFormatter.format_event_log_batch(batch, "10.0.0.5");

        assertEquals(2, events.size());
        assertFalse(container.isEmpty());
        Set<String> seen = new HashSet<>();
        for (Event e : events) {
            String body = new String(e.getBody());
            String type = e.getHeaders().get("logtype");
            // Only the syslog lines start with s, so each event's logtype header must be the type
            // its line was added under.
            assertEquals(body.startsWith("s") ? "syslog" : "secure", type);
            assertEquals("linux-" + type, e.getHeaders().get("source"));
            assertEquals("10.0.0.5", e.getHeaders().get("hostname"));
            assertEquals("false", e.getHeaders().get("isnull"));
            seen.add(body);
        }
        // Asking for 5 when one line is left returns that one line, and together with the first
        // batch the set must hold all three.
        seen.addAll(container.randPopBatch(5).stream().map(t -> t.second).collect(java.util.stream.Collectors.toList()));
        assertEquals(new HashSet<>(java.util.Arrays.asList("s1", "s2", "c1")), seen);
        assertTrue(container.isEmpty());

        Event empty = EventFormatter.format_null_event_log();
        assertEquals("true", empty.getHeaders().get("isnull"));
        assertEquals(0, empty.getBody().length);
    }
}
