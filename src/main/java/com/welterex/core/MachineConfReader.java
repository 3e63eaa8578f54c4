/*
 * Runs a loop that rereads the JSON machine configuration on a fixed interval and reconciles it
 * with the agent's shared maps of machines, reader threads and statuses. Each pass parses the file
 * into a fresh map keyed by ip. It then starts a LogReaderThread for each ip not yet known, copies
 * changed settings into the existing RemoteMachine objects, and stops readers whose ip has left
 * the file. On the first successful pass only, tailers are rebuilt from the saved status map so
 * reading resumes where it stopped. Each pass ends by snapshotting every tailer's progress into
 * the status map, writing it to the status file and sleeping.
 */
package com.welterex.core;

import com.welterex.logtailer.LogTailer;
import com.welterex.logtailer.WtmpLogTailer;
import com.welterex.status.LogTypeStatus;
import com.welterex.status.RemoteMachineStatus;
import com.welterex.util.CheckUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineConfReader implements Runnable{
	private static final Logger logger = LoggerFactory.getLogger(MachineConfReader.class);
	private RemoteLogAgent m_agent;
	
	public MachineConfReader(RemoteLogAgent agent){
		m_agent = agent;		
	}
	
	/**
	 * An interrupt is printed and swallowed, so the caller carries on as if the full time had
	 * passed, and the thread's interrupt flag stays cleared.
	 */
	public void sleep(long l){
		try {
			Thread.sleep(l);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		String machine_conf_path = m_agent.config.m_machine_config_file_path;
		/* 
		 * <ip, RemoteMachine>
		 * <String, LogReaderThread> 
		 */
		HashMap<String, RemoteMachine> currentMap = m_agent.m_ip_machine_map;
		HashMap<String, LogReaderThread> ip_thread_map = m_agent.m_ip_thread_map;
		HashMap<String, RemoteMachineStatus> statusMap = m_agent.m_machine_status_map;
		// The setting is in seconds: 30 gives 30000 ms between passes.
		long read_conf_interval_millisecs = m_agent.config.m_read_conf_secs * 1000;
		// Cleared only after a pass whose file parsed, so saved progress is restored on the first
		// good read even if earlier reads failed.
		boolean is_first_run = true;

		HashMap<String, RemoteMachine> newMachineMap = null;
		// The flag is checked once per pass, so a stop takes effect only after the current sleep
		// ends.
		while (m_agent.m_is_running) {
			newMachineMap = getDataMapFromConfFile(machine_conf_path);
			
			// Null means the file could not be read or parsed, or some entry failed validation;
			// the whole pass is skipped and the running machines are left as they are.
			if (newMachineMap == null) {
				logger.error("NullPointException, plese check remote machine conf file");
				sleep(read_conf_interval_millisecs);
				continue;
			} 
			// Restores tailers only for ips that have a saved status, and within them only for log
			// types present in that status; other types get no tailer here. The tailers of one ip
			// share a single LogSender built on its own FlumeEventSender.
			if (is_first_run) {
				FlumeAddress flumeAddress = new FlumeAddress(m_agent.config.m_flume_addr, m_agent.config.m_flume_port);
				
				assert newMachineMap != null;

				for (String ip: newMachineMap.keySet()) {
					ArrayList<LogType> logTypes = newMachineMap.get(ip).m_log_type_list;
					FlumeEventSender flumeEventSender = new FlumeEventSender(flumeAddress);
					ConcurrentHashMap<String, LogTailer> logTailerHashMap = newMachineMap.get(ip).m_type_tailer_map;
					if (statusMap.containsKey(ip)) {
						LogSender sender = new LogSender(flumeEventSender, m_agent.config, ip);
						RemoteMachineStatus status = statusMap.get(ip);
						for (LogType logType : logTypes) {	
							LogTailer logTailer;
							// A file regex containing "wtmp" selects the wtmp-specific tailer;
							// every other type uses the plain LogTailer.
							if (logType.getFileReg().contains("wtmp")) {
								logTailer = new WtmpLogTailer(newMachineMap.get(ip), logType, sender);
							} else {
								logTailer = new LogTailer(newMachineMap.get(ip), logType, sender);
							}
							String type = logType.getType();
							
							if (status.getLogTypeStatusMap().containsKey(type)) {
								LogTypeStatus logTypeStatus = status.getLogTypeStatusMap().get(type);
								// Copies index, count, last line and file info so the tailer
								// continues from the saved position instead of starting over.
								logTailer.setCurrentIndexNum(logTypeStatus.m_current_index_num);
								logTailer.setCount(logTypeStatus.m_log_count);
								logTailer.setLastReadLine(logTypeStatus.m_last_read_line);
								logTailer.setLogFileInfoMap(logTypeStatus.getFileInfoMap());
								logTailerHashMap.put(type, logTailer);
							}	
						}
					}
				}

				is_first_run = false;
			}

			assert newMachineMap != null;
			// When currentMap is still empty, as the agent creates it, every machine of the first
			// pass lands in the branch below together with the tailers restored above.
			for (String ip_key : newMachineMap.keySet()) {
				//新机器不在现有机器列表中, 添加到机器列表和ip阅读线程列表中, 并启动对应阅读线程
				if (!currentMap.containsKey(ip_key)) {
					// This instance becomes the live object handed to the reader thread; later
					// passes change its fields rather than replacing it.
					currentMap.put(ip_key, newMachineMap.get(ip_key));
					LogReaderThread log_reader_thread = new LogReaderThread(m_agent.config, newMachineMap.get(ip_key));
					Thread t = new Thread(log_reader_thread);
					t.start();
					ip_thread_map.put(ip_key, log_reader_thread);
					continue;
				}
				
				//以下为机器，检查现有机器是否有变化
				if (!currentMap.get(ip_key).equals(newMachineMap.get(ip_key))){
					// Fields are written into the live object so its reader thread sees them;
					// m_ip_str and m_type_tailer_map are left alone, which keeps tailer progress
					// across config edits.
					RemoteMachine m = newMachineMap.get(ip_key);
					RemoteMachine old_m = currentMap.get(ip_key);
					old_m.m_need_update = m.m_need_update;
					old_m.m_log_type_list = m.m_log_type_list;
					old_m.m_machine_name = m.m_machine_name;
					old_m.m_need_pause = m.m_need_pause;
					if (!old_m.m_password.equals(m.m_password) || !old_m.m_username.equals(m.m_username)){
						old_m.m_username = m.m_username;
						old_m.m_password = m.m_password;
					}
				}
			}	

			// Ips are gathered first and removed in a second loop, because removing from
			// currentMap while iterating its keySet would throw ConcurrentModificationException.
			HashSet<String> useless_ip_set = new HashSet<>();
			for (String ip_key: currentMap.keySet()) {
				if (!newMachineMap.containsKey(ip_key)) { 
					useless_ip_set.add(ip_key);
				}
			}

			// 处理不存在机器, 从map删除ip, 关闭对应线程
			for(String ip:useless_ip_set){
				currentMap.remove(ip);
				ip_thread_map.get(ip).stop();
				ip_thread_map.remove(ip);
			}

			// persist machine statuses to local file
			HashMap<String, RemoteMachineStatus> new_status_map = new HashMap<String, RemoteMachineStatus>();
			// One status per live machine and one LogTypeStatus per existing tailer, keyed by the
			// type string, mirroring the shape read back on the first pass.
			for (RemoteMachine m : m_agent.m_ip_machine_map.values()) {
				RemoteMachineStatus status = new RemoteMachineStatus(m.m_machine_name, m.m_ip_str);
				HashMap<String, LogTypeStatus> logTypeStatusMap = status.getLogTypeStatusMap();
				for (LogTailer tailer : m.m_type_tailer_map.values()) {
					LogTypeStatus logTypeStatus = new LogTypeStatus(tailer.getLogType(), tailer.getCount(),
							tailer.getStatus(),
							tailer.getCurrentIndexNum(),
							tailer.getLastReadLine());
					logTypeStatus.setFileInfoMap(tailer.getLogFileInfoMap());
					logTypeStatusMap.put(tailer.getLogType().getType(), logTypeStatus);	
				}
				status.setLogTypeStatusMap(logTypeStatusMap);
				new_status_map.put(m.m_ip_str, status);
			}
			// the status server reads this map on its own thread
			synchronized (statusMap) {
				// Clearing and refilling under one lock means any reader that also locks statusMap
				// never sees a half-built map; machines removed this pass drop out here.
				statusMap.clear();
				statusMap.putAll(new_status_map);
			}

			// Written to the same path RemoteLogAgent loads at startup, so a restart resumes from
			// the last completed pass.
			RemoteMachineStatus.dumpStatus(statusMap, m_agent.config.m_machine_status_file_path);
			// 决定下一次读配置文件的时间,s
			try {
				Thread.sleep(read_conf_interval_millisecs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, RemoteMachine> getDataMapFromConfFile(String file_path){
		JSONParser parser = new JSONParser();
		JSONObject jsObj = null;
		try (FileReader reader = new FileReader(file_path)) {
			jsObj = (JSONObject)parser.parse(reader);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ParseException e1) {
			logger.error("", e1);
			return null;
		}
		Set keys = jsObj.keySet();
		
		//<ip_str, machine>
		HashMap<String, RemoteMachine> newMap = new HashMap<String, RemoteMachine>();
		for (Object key : keys) {
			JSONObject machineObj = (JSONObject) jsObj.get(key.toString());
			String ip_str = key.toString();
			String machine_name = Objects.toString(machineObj.get("machine_name"), null);
			String user_name = Objects.toString(machineObj.get("user_name"), null);
			String password = Objects.toString(machineObj.get("password"), null);
			String need_pause = Objects.toString(machineObj.get("need_pause"), null);
			// Only the first character counts: "Y", "yes" or "1" give true, while "N", "no" or "0"
			// give false.
			Character c = need_pause == null || need_pause.isEmpty() ? 'N' : need_pause.charAt(0);
			
			Boolean b_need_pause = false;
			if(c == 'y' || c == 'Y' || c == '1')
				b_need_pause = true;
			else
				b_need_pause = false;

			JSONObject log_type_array = (JSONObject) machineObj.get("log_type");
			try {
				CheckUtil.checkNull(machine_name, "machine_name");
				CheckUtil.checkNull(user_name, "user_name");
				CheckUtil.checkNull(password, "password");
				CheckUtil.checkNull(need_pause, "need_pause");
				CheckUtil.checkNull(log_type_array, "log_type");
			} catch (Exception e) {
				logger.error("", e);
				return null;
			}
			
			ArrayList<LogType> log_type_list = new ArrayList<LogType>();
			// Each key of log_type is a type name and its value is that type's settings object.
			for (Object type : log_type_array.keySet()){
				JSONObject log_type_obj =(JSONObject) log_type_array.get(type);
				LogType logType = null;
				try {
					logType = LogType.getLogTypeFromJsonObj((String)type, log_type_obj);
				} catch (Exception e) {
					logger.error("", e);
					return null;
				}
				log_type_list.add(logType);
			}

			// need_update always starts false for machines read from the file.
			RemoteMachine machine = new RemoteMachine(ip_str, machine_name, user_name,password,
					false, b_need_pause, log_type_list);
			newMap.put(ip_str, machine);	
		}
		return newMap;
	}
}
