/*
 * Mutable host and port pair. LogReaderThread builds one from CollectorConfig, and
 * FlumeEventSender reads it once to open its Thrift client, so setter calls made afterwards do not
 * move that connection.
 */
package com.welterex.core;

public class FlumeAddress {
	private String m_host_address;
	private int m_port;
	
	public FlumeAddress(String host_address, int port){
		m_host_address = host_address;
		m_port = port;
	}
	
	public String getHostAddress(){
		return m_host_address;
	}
	
	public int getPort(){
		return m_port;
	}
	
	public void setHostAddress(String host_address){
		m_host_address = host_address;
	}
	
	public void setPort(int port){
		m_port = port;
	}
}
