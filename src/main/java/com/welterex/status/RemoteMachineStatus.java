package com.welterex.status;

import com.welterex.core.LogType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desc: RemoteMachineStatus used for describing the status of a remote machine.
 */
public class RemoteMachineStatus {

    private static final Logger logger = LoggerFactory.getLogger(RemoteMachineStatus.class);

    private String m_machine_name;
    /**
     * Keys are log type names, which are also the keys under "log_info" in the JSON form.
     */
    private HashMap<String, LogTypeStatus> m_log_type_status_map; // <LogType.name : status>
    private String m_ip;

    /**
     * Constructor
     * @param machine_name Remote Machine name.
     * @param ip Remote machine ip address.
     */
    public RemoteMachineStatus(String machine_name, String ip){
        m_machine_name = machine_name;
        m_ip = ip;
        m_log_type_status_map = new HashMap<String, LogTypeStatus>();
    }

    /**
     * Set log type status map, including all logs status of a remote machine.
     * @param machine_log_type_status_map : All logs status of this machine will be saved in m_log_type_status_map
     */
    public void setLogTypeStatusMap(HashMap<String, LogTypeStatus> machine_log_type_status_map){
        m_log_type_status_map = machine_log_type_status_map;
    }

    /**
     * Get Status of all logs in a machine.
     * @return log type status map, including all logs status of a remote machine.
     */
    public HashMap<String, LogTypeStatus> getLogTypeStatusMap(){
        return m_log_type_status_map;
    }

    /**
     * Return a json format string, include machine name and all logs status of this status.
     * @return This status descriped by a json format string.
     */
    public String toJsonString(){
        return toJsonObj().toString();
    }

    /**
     * Return the json object includ machine name and all status of this machine.
     * @return Json format of this machine status
     */
    public JSONObject toJsonObj(){
        // Shape: {"machine_name": ..., "log_info": {<log type name>: {fields from output2JSObj,
        // log_count, status, current_inode_num, last_read_line}}}. loadMachinesStatus reads these
        // exact key names back.
        JSONObject machine_obj = new JSONObject();
        machine_obj.put("machine_name", this.m_machine_name);

        JSONObject log_info_obj = new JSONObject();
        Iterator logIter = m_log_type_status_map.keySet().iterator();
        while (logIter.hasNext()){
            String s = logIter.next().toString();
            LogTypeStatus logTypeStatus = m_log_type_status_map.get(s);
            LogType logType = logTypeStatus.m_log_type;
            JSONObject one_type_log_value = logType.output2JSObj();
            one_type_log_value.put("log_count", logTypeStatus.m_log_count);
            one_type_log_value.put("status", logTypeStatus.m_status);
            // The JSON key is current_inode_num even though the field is m_current_index_num. The
            // loader uses the same key.
            one_type_log_value.put("current_inode_num", logTypeStatus.m_current_index_num);
            one_type_log_value.put("last_read_line", logTypeStatus.m_last_read_line);
            log_info_obj.put(s, one_type_log_value);
        }
        machine_obj.put("log_info", log_info_obj);

        return machine_obj;
    }

    /**
     * Load machine status from status file.
     * @param file_path : machine status file path, including log type , status and log file index.
     * @return all machines' status in status_file. If the status file cannot be read, returns null.
     */
    public static HashMap<String, RemoteMachineStatus> loadMachinesStatus(String file_path){

        // Returns null, not an empty map, on any read or parse failure, and logs "does not exist"
        // whatever the cause was.
        HashMap<String, RemoteMachineStatus> remoteMachineStatusHashMap = new HashMap<String, RemoteMachineStatus>();
        JSONParser parser = null;
        JSONObject jsObj = null;
        try (FileReader reader = new FileReader(file_path)) {
            parser = new JSONParser();
            jsObj = (JSONObject)parser.parse(reader);
        }catch(Exception e){
            logger.info("remote machine conf file does not exist.");
            return null;
        }

        // Top-level keys are IPs. Each value must be an object holding machine_name and log_info.
        // Otherwise a ClassCastException or NullPointerException escapes, because only the read
        // and parse are caught.
        Set keys = jsObj.keySet();
        Iterator iter = keys.iterator();
        while(iter.hasNext()){
            HashMap<String, LogTypeStatus> logTypeStatusHashMap = new HashMap<String, LogTypeStatus>();
            Object ip_key = iter.next();
            JSONObject machineObj = (JSONObject)jsObj.get(ip_key.toString());
            String machine_name = machineObj.get("machine_name").toString();

            JSONObject logInfoObj = (JSONObject)machineObj.get("log_info");
            Iterator logIter = logInfoObj.keySet().iterator();
            while (logIter.hasNext()){
               Object log_type = logIter.next();
               JSONObject log_type_obj = (JSONObject)logInfoObj.get(log_type.toString());
               // The log type name key is passed along with its object, so a LogType is rebuilt
               // from both.
               LogType logType = LogType.getLogTypeFromJsonObj((String)log_type, log_type_obj);
               // Values go through toString before parsing, so both JSON numbers and numeric
               // strings are accepted. last_read_line fails to parse if it is outside the int
               // range.
               Long count = Long.parseLong(log_type_obj.get("log_count").toString());
               String status = log_type_obj.get("status").toString();
               long index_num = Long.parseLong(log_type_obj.get("current_inode_num").toString());
               int last_read_line = Integer.parseInt(log_type_obj.get("last_read_line").toString());
               LogTypeStatus logTypeStatus = new LogTypeStatus(logType, count, status, index_num, last_read_line);
               logTypeStatusHashMap.put(log_type.toString(), logTypeStatus);
            }

            RemoteMachineStatus status = new RemoteMachineStatus(machine_name, ip_key.toString());
            status.setLogTypeStatusMap(logTypeStatusHashMap);
            remoteMachineStatusHashMap.put(ip_key.toString(), status);
        }

        return remoteMachineStatusHashMap;
    }

    /**
     * Dump machine status into a file.
     * @param machineStatusMap : All machines' status contains thire logs status.
     * @param filename : The file path need to dump into.
     * @return Result whether success or not.
     */
    public static Boolean dumpStatus(HashMap<String, RemoteMachineStatus> machineStatusMap, String filename){
        // A null map returns false without touching the file.
        if(machineStatusMap == null){
            return false;
        }
        // get string from json object then
        String str = getAllStatusInJsonStr(machineStatusMap);

        // format the json string to standard json format string.
        Gson gson  = new GsonBuilder().setPrettyPrinting().create();
        // The Gson round trip only re-indents the output; keys and values are unchanged.
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(str);
        String prettyJsonStr = gson.toJson(je);

        // dump prettyJsonStr into file
        try{

            // FileWriter truncates the file as soon as it is opened, before anything is written.
            FileWriter file = new FileWriter(filename);
            file.write(prettyJsonStr);
            file.flush();
            file.close();

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Get json string representation of all machines' status
     * @param status_map : Machine status map <IP, remoteMachineStatus>
     * @return json string representation of all machines' status
     */
    public static String getAllStatusInJsonStr(HashMap<String, RemoteMachineStatus> status_map){

        JSONObject obj = new JSONObject();

        // Output is keyed by IP. This iterates the live map, and MachineStatusCommImpl holds the
        // map's monitor around its calls.
        Iterator machineIter = status_map.keySet().iterator();
        while(machineIter.hasNext()){
            String ip = machineIter.next().toString();
            RemoteMachineStatus status = status_map.get(ip);
            obj.put(ip, status.toJsonObj());
        }

        return obj.toJSONString();
    }

    /**
     * Get json string representation of one machine's status
     * @param status_map : Machine status map <IP, remoteMachineStatus>
     * @param ip_param : the one machine's ip which need to get it's status.
     * @return json string representation of one machine's status
     */
    public static String getOneStatusInJsonStr(HashMap<String, RemoteMachineStatus> status_map, String ip_param){
        // An unknown ip yields "{}" rather than an error.
        JSONObject obj = new JSONObject();

        Iterator machineIter = status_map.keySet().iterator();
        while(machineIter.hasNext()){
            String ip_key = machineIter.next().toString();
            if(ip_key.equals(ip_param)){
                obj.put(ip_key, status_map.get(ip_key).toJsonObj());
                break;
            }
        }

        return obj.toJSONString();
    }

    /**
     * Set node state for all machines.
     * @param run_status : boolean value which represent the host node status both stay or pause. True for running and false for pausing.
     * @param machine_conf_path : Machine conf file path which used for saving machine status.
     * @return true for success; failures are thrown as exceptions
     */
    public static boolean setAllStatus(boolean run_status, String machine_conf_path)throws Exception{
        // Reads the conf file, sets need_pause on every top-level machine entry and rewrites the
        // whole file. Read, parse and write errors propagate; a normal return is always true.
        JSONParser parser = new JSONParser();
        JSONObject jsObj;
        try (FileReader reader = new FileReader(machine_conf_path)) {
            jsObj = (JSONObject)parser.parse(reader);
        }

        Set keys = jsObj.keySet();
        Iterator iter = keys.iterator();
        while(iter.hasNext()){
            Object key = iter.next();
            JSONObject machineObj = (JSONObject)jsObj.get(key.toString());
            machineObj.remove("need_pause");
            // run_status true (running) maps to "No" and false (paused) maps to "Yes".
            String need_pause = run_status ? "No" : "Yes";
            machineObj.put("need_pause", need_pause);
        }

        String uglyJsonString = jsObj.toJSONString();
        Gson gson  = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(uglyJsonString);
        String prettyJsonStr = gson.toJson(je);

        // Truncates and rewrites the conf file in place. getBytes uses the platform default
        // charset.
        try (FileOutputStream out = new FileOutputStream(machine_conf_path)) {
            out.write(prettyJsonStr.getBytes());
            out.flush();
        }

        return true;
    }

    /**
     * Set node state for only one machine.
     * @param ip : The remote machine's ip which need to set the status
     * @param run_status : boolean value which represent the host node status both stay or pause. True for running and false for pausing.
     * @param machine_conf_path : Machine conf file path which used for saving machine status.
     * @return true for success, false if no machine has this ip; other failures are thrown as exceptions
     */
    public static boolean setOneStatus(String ip, boolean run_status, String machine_conf_path) throws Exception{
        JSONParser parser = new JSONParser();
        JSONObject jsObj;
        try (FileReader reader = new FileReader(machine_conf_path)) {
            jsObj = (JSONObject)parser.parse(reader);
        }

        Set keys = jsObj.keySet();
        Iterator iter = keys.iterator();
        // Only the first entry whose key equals ip is changed.
        boolean found = false;
        while(iter.hasNext()){
            Object key = iter.next();
            String ip_str = key.toString();
            if(ip_str.equals(ip) == false){
                continue;
            }
            JSONObject machineObj = (JSONObject)jsObj.get(key.toString());
            machineObj.remove("need_pause");
            String need_pause = run_status ? "No" : "Yes";
            machineObj.put("need_pause", need_pause);
            found = true;
            break;
        }
        // No matching ip means the file is never rewritten.
        if (!found) {
            return false;
        }

        String uglyJsonString = jsObj.toJSONString();
        Gson gson  = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(uglyJsonString);
        String prettyJsonStr = gson.toJson(je);


        try (FileOutputStream out = new FileOutputStream(machine_conf_path)) {
            out.write(prettyJsonStr.getBytes());
            out.flush();
        }

        return true;
    }
}
