/*
 * Starts the agent: builds it from a config file path, restores saved machine statuses, then runs
 * a configuration-reading thread and a status server thread that share the agent's maps, and
 * blocks until the configuration reader ends.
 */
package com.welterex.core;

import com.welterex.status.MachineStatusCommServer;
import com.welterex.status.RemoteMachineStatus;

import java.util.HashMap;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLogAgent {
	
		private static final Logger logger = LoggerFactory.getLogger(RemoteLogAgent.class);
		
	    /**
	     * Set true in run and polled by MachineConfReader; its loop ends once this becomes false.
	     */
	    public Boolean m_is_running;
		public HashMap<String, RemoteMachine> m_ip_machine_map;
		public HashMap<String, LogReaderThread> m_ip_thread_map;
		/**
		 * Null until run loads it; the same instance goes to the status server and is refilled in
		 * place by MachineConfReader.
		 */
		public HashMap<String, RemoteMachineStatus> m_machine_status_map;
		public CollectorConfig config;	
		
		public RemoteLogAgent(String conf_path){
			config = new CollectorConfig(conf_path);
			m_ip_machine_map = new HashMap<String, RemoteMachine>();
			m_ip_thread_map = new HashMap<String, LogReaderThread>();
			PropertyConfigurator.configure(CollectorConfig.log4j_conf_path);
		}

	   
		public void run() throws Exception{
	        System.out.println("\t\t\t" + "RemoteLinuxLogAgent is running ");
	        m_is_running = true;
	        m_machine_status_map = RemoteMachineStatus.loadMachinesStatus(config.m_machine_status_file_path);
	        // No saved status yields an empty map, so every machine starts from scratch.
	        if (m_machine_status_map == null) {
	        	m_machine_status_map = new HashMap<String, RemoteMachineStatus>();
	        }
	        
	    	/*** 1: 启动远程机器日志监听 ***/
			Thread config_read_thread = new Thread(new MachineConfReader(this));
			config_read_thread.start();
			
			/********* 启动机器状态接收服务线程 ************/
			Thread thrift_server_thread = new Thread(new MachineStatusCommServer(config.m_local_thrift_server_port, m_machine_status_map, config.m_machine_config_file_path));
			thrift_server_thread.start();
	       
			// Only the configuration reader is joined; the status server thread is not waited for.
			config_read_thread.join();
			logger.debug("RemoteLogCollector stopped");
	    }


		public static void main(String[] args) throws Exception{
			if(args.length < 1){
				System.out.println("please input the config file path");
				return;
			}
			String conf_file_path = args[0];
			RemoteLogAgent agent = new RemoteLogAgent(conf_file_path);
			agent.run();
		}
			
		
}
