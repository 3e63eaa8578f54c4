/*
 * Loads collector settings from a JSON file once, in the constructor, into public fields that
 * LogReaderThread and LogSender read directly. Every key must be present and every numeric one
 * must parse, or construction ends with IllegalArgumentException.
 */
package com.welterex.core;

import java.io.FileReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CollectorConfig {
	public String m_flume_addr;
	public int m_flume_port;
	public String conf_file_path;
	
	/**
	 * Static, so each constructed config overwrites it for all instances.
	 */
	public static String log4j_conf_path;
	
	public String m_machine_config_file_path;
	public int m_read_conf_secs;
	/**
	 * LogSender drops its whole buffer after a failed send once it holds more than this many
	 * events.
	 */
	public long m_send_cache_max_size;
	public int m_flume_batch_size;
	public String m_machine_status_file_path;
	
	public int m_local_thrift_server_port;
	
	public CollectorConfig(String conf_path) {
		conf_file_path = conf_path;
//		read config file
		JSONParser js_parser = new JSONParser();
		// try-with-resources closes the reader whether parsing succeeds or throws.
		try (FileReader reader = new FileReader(conf_file_path)) {
			JSONObject js_obj = (JSONObject) js_parser.parse(reader);
			
			// A missing key makes get return null and toString throw; the catch below turns that,
			// a bad number or an unreadable file into IllegalArgumentException.
			m_flume_addr = js_obj.get("flumeAddr").toString();
			m_flume_port = Integer.parseInt(js_obj.get("flumePort").toString());
			m_machine_config_file_path = js_obj.get("machineConfigPath").toString();
			m_read_conf_secs = Integer.parseInt(js_obj.get("readConfSeconds").toString());
			m_send_cache_max_size = Long.parseLong(js_obj.get("sendCacheSize").toString());
			m_flume_batch_size = Integer.parseInt(js_obj.get("flumeBatchSize").toString());
			m_machine_status_file_path = js_obj.get("machineStatusPath").toString();
			log4j_conf_path = js_obj.get("log4jConfPath").toString();
			m_local_thrift_server_port = Integer.parseInt(js_obj.get("localThriftServerPort").toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Read Configuration with Exception:\t" + e.getMessage());
		} 
	}
}
