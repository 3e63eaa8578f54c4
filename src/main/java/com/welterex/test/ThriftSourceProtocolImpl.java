package com.welterex.test;

import java.util.List;

import org.apache.flume.thrift.Status;
import org.apache.flume.thrift.ThriftFlumeEvent;
import org.apache.flume.thrift.ThriftSourceProtocol;
import org.apache.thrift.TException;

public class ThriftSourceProtocolImpl implements ThriftSourceProtocol.Iface{

	public ThriftSourceProtocolImpl() {
	}
	
	public Status append(ThriftFlumeEvent event) throws TException {
		return Status.OK;
	}

	public Status appendBatch(List<ThriftFlumeEvent> events) throws TException {
		for(ThriftFlumeEvent e : events){
			System.out.println(e.toString());
		}
		return Status.OK;
	}
}
