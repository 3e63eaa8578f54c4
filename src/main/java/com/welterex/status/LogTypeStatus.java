package com.welterex.status;

import com.welterex.core.LogFileInfo;
import com.welterex.core.LogType;

import java.util.HashMap;

/**
 * Desc: LogTypeStatus describes the status of a specific log on a remote machine.
 */
public class LogTypeStatus {

    public LogType m_log_type; // LogType instance
    public long m_log_count;    // Log count since tail
    public String m_status; // Status of specific log
    public long m_current_index_num; // Index number of this log just tailed.
    public HashMap<String, LogFileInfo> m_fileInfoMap; //  Map  <Log File Name, Log File Info>
    /**
     * Line to resume reading from when the log is tailed again, whether on purpose or after a
     * failure.
     */
    public int m_last_read_line; // Last readline number

    /**
     * Constructor
     * @param logType Log Type
     * @param status status of specific log.
     * @param inode current index node number which is using to tail the current log.
     * @param read_line last readed line also the new read beginning line when re-tail initiatively or exceptionally
     */
    public LogTypeStatus(LogType logType, String status, long inode, int read_line){
        // A fresh tail always starts counting at 0; the other constructor restores a saved count
        // instead.
        m_log_type = logType;
        m_log_count = 0;
        m_status = status;
        // Both constructors start with an empty file info map; setFileInfoMap replaces the whole
        // map object later.
        m_fileInfoMap = new HashMap<String, LogFileInfo>();
        m_current_index_num = inode;
        m_last_read_line = read_line;
    }

    /**
     * Constructor
     * @param logType Log Type
     * @param log_count log tailed count since be tailed.
     * @param status status of specific log.
     * @param inode current index node number which is using to tail the current log.
     * @param last_read_line last readed line also the new read beginning line when re-tail initiatively or exceptionally
     */
    public LogTypeStatus(LogType logType,long log_count, String status, long inode, int last_read_line){
        m_log_type = logType;
        m_log_count = log_count;
        m_status = status;
        m_fileInfoMap = new HashMap<String, LogFileInfo>();
        m_current_index_num = inode;
        m_last_read_line = last_read_line;
    }

    /**
     * Set log file info <FileName,LogFileInfo> map.
     * @param fileInfoMap <FileName,LogFileInfo> map
     */
    public void setFileInfoMap(HashMap<String, LogFileInfo> fileInfoMap) {
        // Keeps the caller's map instance, so later changes the caller makes to it are visible
        // here, and the reverse.
        this.m_fileInfoMap = fileInfoMap;
    }

    /**
     * Get log file info <FileName,LogFileInfo> map
     * @return <FileName, LogFileInfo> map
     */
    public HashMap<String, LogFileInfo> getFileInfoMap() {
        return m_fileInfoMap;
    }

}
