/*
 * Manual checks for RemoteMachineStatus: main rewrites one machine's pause flag in a config file,
 * and a second method builds sample file-info entries keyed by file name.
 */
package com.welterex.test;

import com.welterex.core.LogFileInfo;
import com.welterex.status.RemoteMachineStatus;

import java.util.HashMap;

public class RemoteMachineStatus_test {

	public static void main(String[] args){
        setAllStatus_test();
	}

    public static void setAllStatus_test(){
        try{
            // The path is resolved against the working directory; this sets the entry's
            // "need_pause" to "No" and returns false if no such IP key exists.
            RemoteMachineStatus.setOneStatus("192.168.20.109", true,"conf/remoteLinuxConfig.json");
        }catch(Exception e){
            e.printStackTrace();
        }

    }
	
	public static void to_json_string_test(){
		RemoteMachineStatus remoteMachineStatus = new RemoteMachineStatus("test_machine", "127.0.0.1");
		
		LogFileInfo logFileInfo1 = new LogFileInfo();
		logFileInfo1.setFilename("test.log");
		logFileInfo1.setFileIndexNum(1);
		logFileInfo1.setLastModificationTime(1234);
		
		LogFileInfo logFileInfo2 = new LogFileInfo();
		logFileInfo2.setFilename("test.log2");
		logFileInfo2.setFileIndexNum(2);
		logFileInfo2.setLastModificationTime(1234);
		
		HashMap<String,LogFileInfo> logFileInfoHashMap = new HashMap<String, LogFileInfo>();
		logFileInfoHashMap.put(logFileInfo1.getFilename(), logFileInfo1);
		logFileInfoHashMap.put(logFileInfo2.getFilename(), logFileInfo2);

	}
	
}
