/*
 * Tracks which file matching the log type's file pattern is the live log on a remote host by
 * listing the matching files over SSH with inode, mtime in epoch seconds and name. The newest file
 * by mtime is taken as current. Its inode is compared with the inode remembered from the previous
 * listing to tell a rotation from no change. On a rotation, getLogFilesChanges records the name
 * the previous inode now has and the files written since it, oldest first, for LogTailer to drain
 * before it tails the new file. update is polled from the tailer's background thread while the
 * reading thread reads the file state, so both threads share these fields.
 */
package com.welterex.logtailer;

import com.welterex.core.FILE_CHANGE;
import com.welterex.core.LogFileInfo;
import com.welterex.core.SSHConnection;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRotateHelper {

    private static final Logger logger = LoggerFactory.getLogger(LogRotateHelper.class);

    private String m_type;
    private SSHConnection m_sshConn;
    private HashMap<String, LogFileInfo> m_fileInfoMap;
    /**
     * Inode of the file being tailed, -1 until the first listing or setCurrentIndexNum. Since no
     * listed inode equals -1, the first getLogFilesChanges then reports FILE_ROTATION with every
     * older file unread.
     */
    private long m_current_index_num;
    /**
     * Inode tailed before the latest getLogFilesChanges; collectOldLogs uses it to find the
     * rotated file's new name.
     */
    private long m_last_index_num;
    private ArrayList<String> m_unread_filenames;
    /**
     * Null until the first getLogFilesChanges or setFileChange.
     */
    private FILE_CHANGE m_file_change;
    private String m_log_filepath;
    /**
     * Name now held by the previously tailed inode, or null when that inode is no longer among the
     * listed files.
     */
    private String m_original_file_path;
    private ArrayList<Long> m_unread_file_indices;
    private LogTailer m_tailer;
    /**
     * -i puts the inode first and --time-style=+'%s' prints mtime as epoch seconds just before the
     * name; the file pattern is appended unquoted so the remote shell expands it.
     */
    private static final String file_info_cmd_prefix = "ls -B -l -i --time-style=+'%s' ";

    public LogRotateHelper(LogTailer tailer) {
        m_fileInfoMap = new HashMap<String, LogFileInfo>();
        m_unread_filenames = new ArrayList<String>();
        m_unread_file_indices = new ArrayList<Long>();
        m_log_filepath = "";
        m_original_file_path = null;
        m_current_index_num = -1;
        m_tailer = tailer;
    }

    public String getOriginalFilePath() {
        return m_original_file_path;
    }

    public String getCurLogPath() {
        return m_log_filepath;
    }

    public ArrayList<Long> getUnreadIndexList() {
        return m_unread_file_indices;
    }

    public long getCurrentIndexNum() {
        return m_current_index_num;
    }

    public HashMap<String, LogFileInfo> getLogFileInfoMap() {
        return m_fileInfoMap;
    }

    public void setLogFileInfoMap(HashMap<String, LogFileInfo> map) {
        m_fileInfoMap = map;
    }

    public void setSSHConnection(SSHConnection sshc) {
        this.m_sshConn = sshc;
    }

    public FILE_CHANGE getFileState() {
        return m_file_change;
    }

    public void setFileChange(FILE_CHANGE fc) {
        this.m_file_change = fc;
    }

    public long getLastIndex() {
        return m_last_index_num;
    }

    public ArrayList<String> getUnreadFileNameList() { return m_unread_filenames; }

    public void setCurrentIndexNum(long num) {
        m_current_index_num = num;
    }

    /**
     * Runs the listing on the given session and rebuilds the file map. Only when the newest file's
     * inode differs from the current one does it call getLogFilesChanges, which lists again on the
     * stored SSHConnection. Returns false on empty output or any failure.
     */
    public boolean update(Session session) {
        String cmd = file_info_cmd_prefix + m_tailer.getLogType().getFileReg();
        this.m_fileInfoMap = new HashMap<String, LogFileInfo>();
        ArrayList<String> result = null;
        try {
            result = SSHConnection.exec_ex(session, cmd);
            if (result.size() == 0) {
                return false;
            }
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }

        for (String s: result ) {
            LogFileInfo fileInfo = new LogFileInfo();
            if (parseShellResult(s, fileInfo)) {
               m_fileInfoMap.put(fileInfo.getFilename(), fileInfo);
            }
        }

        // Strict > keeps the first file met in map order when mtimes are equal.
        long latestIndex = 0;
        long latestMTime = 0;
        for (LogFileInfo fi : m_fileInfoMap.values()) {
            if (fi.getmtime() > latestMTime ) {
                latestMTime = fi.getmtime();
                latestIndex = fi.getFileIndexNum();
            }
        }

        if (latestIndex != m_current_index_num) {
            try {
                getLogFilesChanges();
            } catch (Exception e) {
                logger.error("", e);
                return false;
            }
        }
        return true;
    }

    // parses one line of "ls -l -i" output: inode first, mtime and file name last
    public boolean parseShellResult(String str, LogFileInfo fileInfo) {
        str = str.trim();
        String[] str_arr = str.split(" ");
        int len = str_arr.length;
        // Fewer than eight tokens cannot be a long-listing entry, so the line is skipped.
        if (len < 8) {
            return false;
        }
        fileInfo.setFileIndexNum(Long.parseLong(str_arr[0]));
        fileInfo.setFilename(str_arr[len - 1]);
        fileInfo.setLastModificationTime(Long.parseLong(str_arr[len - 2]));
        return true;
    }


    /**
     * Lists again, records the newest file as current and classifies the change. NOT_FOUND comes
     * back when the listing returns null or no line parses; in the null case m_file_change is left
     * as it was.
     */
    public FILE_CHANGE getLogFilesChanges() throws Exception {

        // Cleared first so a NO_CHANGE or NOT_FOUND result leaves no stale unread files.
        m_unread_filenames.clear();
        m_unread_file_indices.clear();
        String cmd = file_info_cmd_prefix + m_tailer.getLogType().getFileReg();

        HashMap<String,LogFileInfo> new_map = new HashMap<String,LogFileInfo>();
        HashMap<Long,String> index_map = new HashMap<Long,String>();

        ArrayList<String> result = SSHConnection.exec_ex(m_sshConn, cmd);
        if( result == null ) {
            return FILE_CHANGE.NOT_FOUND;
        }

        String latestFileName = "";
        long latestIndex = 0;
        long latestMTime = 0;
        for (String s: result ) {
            LogFileInfo fileInfo = new LogFileInfo();
            if (parseShellResult(s, fileInfo)) {
                long mtime = fileInfo.getmtime();
                if (mtime > latestMTime ) {
                    latestMTime = mtime;
                    latestFileName = fileInfo.getFilename();
                    latestIndex = fileInfo.getFileIndexNum();
                }
                index_map.put(fileInfo.getFileIndexNum(), fileInfo.getFilename());
                new_map.put(fileInfo.getFilename(), fileInfo);
            }
        }

        if (new_map.size() == 0) {
            logger.error("log file " + m_tailer.getLogType().getFileReg() +" is not found");
            m_file_change = FILE_CHANGE.NOT_FOUND;
            return m_file_change;
        }


        // unread files are collected in the order they were written
        ArrayList<String> filenames = new ArrayList<String>(new_map.keySet());
        filenames.sort(Comparator.comparingLong(name -> new_map.get(name).getmtime()));
        // Example: tailed inode 100 was renamed app.log.1 with mtime 1000, inode 150 has mtime
        // 1500, and the new app.log is inode 200 with mtime 2000. Inode 100 is still listed, so
        // the original path is app.log.1 and only inode 150 is unread. The newest file is left out
        // because it will be tailed.
        if (m_current_index_num == latestIndex) {
            m_file_change = FILE_CHANGE.NO_CHANGE;
        } else  {
            m_file_change = FILE_CHANGE.FILE_ROTATION;
            if( index_map.containsKey(m_current_index_num) ) {
                LogFileInfo logFileInfo = new_map.get(index_map.get(m_current_index_num));
                m_original_file_path = logFileInfo.getFilename();
                long lastMTime = logFileInfo.getmtime();
                LogFileInfo fi;
                for( String filename : filenames ) {
                    fi = new_map.get(filename);
                    if( fi.getmtime() > lastMTime ) {
                        if(!filename.equals(latestFileName) ) {
                            m_unread_file_indices.add(fi.getFileIndexNum());
                            m_unread_filenames.add(filename);
                       }
                    }
                }

            } else {
                // With the old inode gone there is no mtime to start from, so every file except
                // the newest is queued for a full read.
                m_original_file_path = null;

                for( String filename : filenames ) {
                    LogFileInfo fi = new_map.get(filename);
                    if(!filename.equals(latestFileName) ) {
                        m_unread_filenames.add(filename);
                        m_unread_file_indices.add(fi.getFileIndexNum());
                    }
                }
            }
        }

        m_fileInfoMap = new_map;
        // The previous inode is saved before being overwritten so collectOldLogs can still locate
        // the rotated file.
        m_last_index_num = m_current_index_num;
        m_current_index_num = latestIndex;
        m_log_filepath = latestFileName;

        return m_file_change;
    }

}
