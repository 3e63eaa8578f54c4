/*
 * Holds one remote host's settings from the configuration file together with its live tailers, one
 * per log type; MachineConfReader keeps one instance per ip and changes its fields in place when
 * the file changes.
 */
package com.welterex.core;

import com.welterex.logtailer.LogTailer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteMachine {
		public String m_ip_str;
		public String m_machine_name;
		public String m_username;
		public String m_password;
		public boolean m_need_update;
		public boolean m_need_pause;
		public ArrayList<LogType> m_log_type_list;
		//<type, tailer>, added to by the machine's LogReaderThread and read by MachineConfReader
		public ConcurrentHashMap<String, LogTailer> m_type_tailer_map;
		
		
		public RemoteMachine(String ip,
							 String machine_name,
							 String username,
							 String password,
							 Boolean need_update,
							 Boolean need_pause,
							 ArrayList<LogType> log_type_list){
			this.m_ip_str = ip;
			this.m_machine_name = machine_name;
			this.m_username = username;
			this.m_password = password;
			this.m_need_pause = need_pause;
			this.m_log_type_list = log_type_list;
			this.m_need_update = need_update;
			// Tailers are never passed in; the map always starts empty and is filled afterwards.
			this.m_type_tailer_map = new ConcurrentHashMap<String, LogTailer>();
		}
		
		/**
		 * Compares ip, name, username, password, pause flag and list size, then requires each log
		 * type here to equal some type in the other list, so order does not matter: [A, B] and [B,
		 * A] compare equal. m_need_update and the tailers are not compared.
		 */
		public boolean equals(RemoteMachine rh){
			if (this.m_ip_str.equals(rh.m_ip_str) &&
				this.m_machine_name.equals(rh.m_machine_name) &&
				this.m_username.equals(rh.m_username) &&
				this.m_password.equals(rh.m_password) &&
				this.m_need_pause == rh.m_need_pause &&
				this.m_log_type_list.size() == rh.m_log_type_list.size()){
				for(LogType type : this.m_log_type_list){
					// compare each LogType in full, so that a changed setting of a type counts as a change
					boolean found = false;
					for (LogType other : rh.m_log_type_list) {
						if (type.equals(other)) {
							found = true;
							break;
						}
					}
					if (!found)
						return false;
				}
			} else
				return false;
			return true;
		}

		
		public void setUpdate(Boolean need_update){
			this.m_need_update = need_update;
		}
		
		public void printDetail(){
			System.out.println(this.m_ip_str);
		    System.out.println("\t" + m_machine_name);
		    System.out.println("\t" + m_username);
		    System.out.println("\t" + m_password);
		    for (LogType item : m_log_type_list){
		    	System.out.print(item.toString());
		    }
		    System.out.println();
		    System.out.println("\t" + m_need_pause);
		    System.out.println("\t" + m_need_update);
		}
	}
