/*
 * Wraps one Flume Thrift RpcClient, created in the constructor, and sends a whole event list with
 * a single appendBatch call. It reports success as a boolean rather than throwing, and LogSender
 * uses that result to decide whether to clear or keep its buffer.
 */
package com.welterex.core;

import java.util.ArrayList;

import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlumeEventSender {
	private static final Logger logger = LoggerFactory.getLogger(FlumeEventSender.class);
	private FlumeAddress m_address;
	private RpcClient thrift_client;

	public String getAddr() {
		return m_address.getHostAddress();
	}

	public FlumeEventSender(FlumeAddress addr) {
		m_address = addr;
		thrift_client = RpcClientFactory.getThriftInstance(m_address.getHostAddress(), m_address.getPort());
	}

	public boolean send_event_in_batch(ArrayList<Event> flume_events) {
		// A null or empty list returns false, the same as a delivery failure.
		if (flume_events == null || flume_events.size() <= 0) {
			return false;
		}
		try {
			thrift_client.appendBatch(flume_events);
			return true;
		} catch (EventDeliveryException e) {
			logger.error("error: ",e);
			e.printStackTrace();
			return false;
		}
	}

}
