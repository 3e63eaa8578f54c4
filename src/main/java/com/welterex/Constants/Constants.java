/*
 * Holds shared string names: status labels, configuration keys for credentials, log types,
 * per-type counters and read position, plus the default charset and a wtmp marker. In the code
 * shown, LogType reads DEFAULT_CHARSET, FILE_REG and IS_MULTI_LINES.
 */
package com.welterex.Constants;

public class Constants {
    
    /**
     * Status label strings. Unlike the key names below, these fields are not final, so any code
     * can reassign them.
     */
    public static String status_running = "Running";
    public static String status_stopped = "Stopped";
    
    public static String status_paused = "Paused";
    
    public static String status_disconnected = "Disconnected";
    
    public static String status_log_not_found = "LogFileNotFound";
    
    public static final String USER_NAME = "user_name";
    public static final String PASSWORD = "password";
    
    /*
     * log type configuration names
     */
    public static final String LOG_TYPE = "log_type";
    
    public static final String CUR_FILE_PATH = "cur_file_path";
    
    public static final String FILE_REG = "file_reg";
    public static final String CHARSET = "charset";
    
    /**
     * Fallback that LogType.getLogTypeFromJsonObj uses when a log type's JSON object has no
     * charset entry.
     */
    public static final String DEFAULT_CHARSET = "utf-8";
    
    public static final String IS_MULTI_LINES = "is_multi_lines";
    
    public static final String IS_BINARY = "is_binary";
    
    public static final String TIMESTAMP_REG = "timestamp_reg";
    
    public static final String BASH_FILE_PATH = "bash_file_path";
    public static final String COLLECT_OLD_LOGS = "collect_old_logs";
    
    
    public static final String LOG_COUNT = "log_count";
    public static final String STATUS = "status";
    public static final String LOG_INFO = "log_info";
    
    public static final String MACHINE_NAME = "machine_name";

    public static final String CURRENT_INODE_NUM = "current_inode_num";
    public static final String LAST_READ_LINE = "last_read_line";

    public static final String NEED_PAUSE = "need_pause";
    
    
    /*
     * static message
     */
    public static final String WTMP = "wtmp"; 
    

}
