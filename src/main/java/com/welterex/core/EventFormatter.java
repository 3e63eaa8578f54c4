/*
 * Turns raw log strings into Flume events. The headers carry a millisecond time scaled to
 * nanoseconds, an isnull flag, the host address and the log type, and the text becomes the body.
 * LogSender formats one line at a time, while format_event_log_batch maps a list of (type, text)
 * pairs, the shape LogContainer.randPopBatch returns.
 */
package com.welterex.core;

import com.welterex.util.TwoTuple;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.flume.Event;
import org.apache.flume.event.SimpleEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFormatter {
	private static final Logger logger = LoggerFactory.getLogger(EventFormatter.class);
	private static final String NANOSEC = "timestamp";
	private static final String HOSTNAME = "hostname";
	private static final String SOURCE = "source";
	private static final String ISNULL = "isnull";
	private static final String SOURCETYPE = "logtype";
	private static final String IP = "IP";
	private static final String LOG_TYPE = "LogType";
	private static final String LOG_CONTENT = "LogContent";

	/**
	 * Builds a placeholder event with isnull set to true, no hostname or type headers, and an
	 * empty body.
	 */
	public static Event format_null_event_log() {
		Event flumeEvent = new SimpleEvent();
		HashMap<String, String> event_header = new HashMap<String, String>();
		Long nanoSecs = System.currentTimeMillis() * 1000000L; // convert milliseconds to nanoseconds
		event_header.put(NANOSEC, nanoSecs.toString());
		event_header.put(ISNULL, "true");

		flumeEvent.setHeaders(event_header);
		flumeEvent.setBody(("").getBytes());
		return flumeEvent;

	}

	public static Event format_event_log(String log,
			String type, String ip_addr) {
		// Returns null for a missing log or address, so callers may receive null events. type is
		// not checked, and a null type yields source "linux-null".
		if (log == null || ip_addr == null) {
			return null;
		}
		Event flumeEvent = new SimpleEvent();
		HashMap<String, String> event_header = new HashMap<String, String>();
		// For example, 1,700,000,000,000 ms becomes 1,700,000,000,000,000,000. Only millisecond
		// precision survives the scaling.
		Long nanoSecs = System.currentTimeMillis() * 1000000L;
		event_header.put(NANOSEC, nanoSecs.toString());
		event_header.put(ISNULL, "false");
		event_header.put(HOSTNAME, ip_addr);
		event_header.put(SOURCE, "linux-" + type);
		event_header.put(SOURCETYPE, type);

		flumeEvent.setHeaders(event_header);
		// getBytes encodes with the platform default charset, not the log type's configured
		// charset.
		flumeEvent.setBody(log.getBytes());

		return flumeEvent;
	}

	public static ArrayList<Event> format_event_log_batch(
			ArrayList<TwoTuple<String, String>> log_list, String ip_addr) {
		ArrayList<Event> ret_array_list = new ArrayList<Event>();
		// first is the log type and second the text. Output order matches input order, and a null
		// from format_event_log is kept in the list.
		for (TwoTuple t : log_list) {
			ret_array_list.add(format_event_log(t.second.toString(), t.first
					.toString(), ip_addr));
			logger.info("format log, type: "+t.first.toString());
		}
		return ret_array_list;
	}
}
