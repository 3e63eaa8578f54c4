/*
 * Receives Flume events over Thrift for inspection: main starts a thread-pool server on the port
 * given as the first argument, each batch is printed to standard output, and single events are
 * acknowledged without output. Both calls always return OK.
 */
package com.welterex.test;

import java.util.List;

import org.apache.flume.thrift.Status;
import org.apache.flume.thrift.ThriftFlumeEvent;
import org.apache.flume.thrift.ThriftSourceProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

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

	/* serves this receiver as Flume's Thrift client expects it: framed transport, compact protocol */
	public static void main(String[] args) throws Exception {
		// args[0] must be a port number; a missing or non-numeric argument fails before serving.
		TThreadPoolServer.Args server_args = new TThreadPoolServer.Args(new TServerSocket(Integer.parseInt(args[0])));
		server_args.processor(new ThriftSourceProtocol.Processor<ThriftSourceProtocolImpl>(new ThriftSourceProtocolImpl()));
		server_args.transportFactory(new TFramedTransport.Factory());
		server_args.protocolFactory(new TCompactProtocol.Factory());
		// serve() blocks this thread until the server stops.
		new TThreadPoolServer(server_args).serve();
	}
}
