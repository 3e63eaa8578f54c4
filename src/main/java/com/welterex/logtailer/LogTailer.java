/*
 * Streams a remote log file over SSH, line by line, to a LogSender and follows it across
 * rotations. run opens the connection, starts a background thread that polls
 * LogRotateHelper.update every ten seconds, and then runs getLog on the calling thread. getLog
 * reads lines from a remote tail -f channel and can join continuation lines into one record keyed
 * by a timestamp regex. When the helper reports FILE_ROTATION, it switches to the new file through
 * processFileRotate. Before the switch, collectOldLogs sends the unread rest of the rotated file
 * and any files written in between, using the count of lines already read.
 */
package com.welterex.logtailer;

import com.welterex.Constants.Constants;
import com.welterex.core.FILE_CHANGE;
import com.welterex.core.LogFileInfo;
import com.welterex.core.LogSender;
import com.welterex.core.LogType;
import com.welterex.core.RemoteMachine;
import com.welterex.core.SSHConnection;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTailer implements Runnable {
    private static final Logger logger = LoggerFactory
            .getLogger(LogTailer.class);
    protected RemoteMachine m_machine;
    protected LogType m_log_type;
    protected SSHConnection m_ssh_conn;
    protected Session m_session;
    protected ChannelExec m_channelExec;
    /**
     * Read by both the getLog loop and the update thread; stop clears it to end both loops.
     */
    protected volatile boolean m_is_running;
    protected String m_status;
    protected long m_count;    //log line counter
    protected boolean m_is_connected;
    protected BufferedReader m_bufferedReader;
    protected InputStream m_in;

    /**
     * Lines read from the current file. It gives how many lines remain when a connection is
     * re-established or an old file is drained, and it is reset to zero when a new file is opened.
     */
    protected int m_last_read_line_num;
    protected LogRotateHelper m_log_rotate_helper;
    protected String m_log_file_path;
    protected String m_sourcetype;

    // options for reading multi lines log from a file
    public boolean m_is_multi_lines;
    public String m_ts_regex;
    public Pattern m_pattern;
    /**
     * Record being assembled in multi-line mode; it is sent only when the next timestamp line
     * arrives.
     */
    public String m_multi_lines_log;
    public LogSender m_sender;

    public LogTailer(RemoteMachine machine, LogType logType, LogSender sender) {
        m_machine = machine;
        m_sender = sender;
        m_last_read_line_num = 0;
        m_is_running = true;
        m_log_type = logType;
        m_status = "";
        m_is_connected = false;
        m_count = 0;
        m_sourcetype = logType.getType();
        m_is_multi_lines = logType.isMultiLines();
        m_ts_regex = logType.getTimestampReg();
        m_log_rotate_helper = new LogRotateHelper(this);
        if( m_is_multi_lines) {
            // The pattern is compiled only in multi-line mode, so m_pattern stays null otherwise.
            m_pattern = Pattern.compile(m_ts_regex);
        }
        m_multi_lines_log = "";
        logger.info(m_log_type.toString());
    }

    public LogSender getSender() {
        return m_sender;
    }

    public String getSourceType() {
        return m_sourcetype;
    }

    public long getCount() {
        return m_count;
    }

    public void setCount(long count) {
        this.m_count = count;
    }

    public void IncrCount() {
        try {
            m_count += 1;
        } catch (Exception e) {
            m_count = 0;
        }
    }


    public void IncrCount(long i) {
        try {
            m_count += i;
        } catch (Exception e) {
            m_count = 0;
        }
    }


    public LogType getLogType() {
        return m_log_type;
    }

    /**
     * Recompiles the pattern only for a multi-line type; for a single-line type the previous
     * m_pattern is kept.
     */
    public void setLogType(LogType logType) {
        this.m_log_type = logType;
        m_is_multi_lines = logType.isMultiLines();
        m_ts_regex = logType.getTimestampReg();
        if (m_is_multi_lines) {
            m_pattern = Pattern.compile(m_ts_regex);
        }
    }

    public String getStatus() {
        return this.m_status;
    }

    public int getLastReadLine() {
        return m_last_read_line_num;
    }

    public HashMap<String, LogFileInfo> getLogFileInfoMap() {
        return m_log_rotate_helper.getLogFileInfoMap();
    }

    public void setLogFileInfoMap(HashMap<String, LogFileInfo> map) {
       m_log_rotate_helper.setLogFileInfoMap(map);
    }
    
    public long getCurrentIndexNum() {
        return m_log_rotate_helper.getCurrentIndexNum();
    }

    public void setCurrentIndexNum(long num) {
        m_log_rotate_helper.setCurrentIndexNum(num);
    }

    public void setLastReadLine(int line) {
        m_last_read_line_num = line;
    }

    @Override
    public void run() {
        try {
            m_ssh_conn = new SSHConnection(m_machine.m_ip_str,
                    m_machine.m_username, m_machine.m_password);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("error: ", e);
        }

        connect2SourceMachine();

        // Waits five seconds before the first poll, then checks for rotation every ten seconds. It
        // only updates the helper's state, and getLog acts on it.
        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (m_is_running) {
                    if (m_session != null && m_session.isConnected()) {
                        // The return value is ignored; a failed poll just waits for the next
                        // round.
                        m_log_rotate_helper.update(m_session);
                    }

                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        updateThread.setName("updateThread");
        updateThread.start();
        getLog();
    }

    void threadSleep(long l) {
        try {
            Thread.sleep(l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void getLog() {
        long time = System.currentTimeMillis();
        while (m_is_running) {
            // A missing reader also forces a reconnect, since connect2SourceMachine is what opens
            // the tail channel.
            if (m_session == null || !m_session.isConnected() || m_bufferedReader == null) {
                connect2SourceMachine();
                if(!m_is_connected) {
                    threadSleep(1000);
                    continue;
                }
            }

            // The not-found status comes from connect2SourceMachine; the file listing is retried
            // every five seconds until a matching file appears.
            if (m_status.equals(Constants.status_log_not_found)) {
                threadSleep(5000);
                connect2SourceMachine();
                continue;
            }

            if (m_machine.m_need_pause) {
                m_status = Constants.status_paused;
                threadSleep(1000);
                continue;
            }

            long curTime = System.currentTimeMillis();
            // A keep-alive is sent at most once per ten seconds of loop time.
            if (curTime - time > 10000) {
                try {
                    m_session.sendKeepAliveMsg();
                } catch (Exception e) {
                    logger.error("error: ", e);
                }
                time = curTime;
            }
            m_status = Constants.status_running;
            try {
                // Rotation is handled before reading, so the old files are drained and the new one
                // opened before the next line is taken.
                if(m_log_rotate_helper.getFileState() == FILE_CHANGE.FILE_ROTATION) {
                  processFileRotate();
                }
                // ready() keeps the loop from blocking in readLine, so the pause flag, keep-alive
                // and rotation state are still checked while the file is idle.
                if (m_bufferedReader.ready()) {
                    m_last_read_line_num += 1;
                    String line = m_bufferedReader.readLine();
                    if(m_is_multi_lines) {
                        Matcher m = m_pattern.matcher(line);
                        // A line containing a timestamp match starts a new record, and the
                        // buffered record is sent first unless it is empty, as at startup.
                        // Example: lines 'T1 error', '  at foo', 'T2 ok' send 'T1 error\n  at foo'
                        // when 'T2 ok' is read.
                        if(m.find()) {
                            if( m_multi_lines_log.length() > 0 ) {
                                logger.debug("------------------>multi-line log: \n"+"\n" + m_multi_lines_log + "\n");
                                m_sender.sendLog(m_sourcetype, m_multi_lines_log);
                            }
                            m_multi_lines_log = line;
                        } else {
                            logger.debug("can not match " + line +" with reg: " + m_ts_regex);
                            m_multi_lines_log = m_multi_lines_log.concat("\n").concat(line);
                        }
                    } else {
                        m_sender.sendLog(m_sourcetype, line);
                    }
                    IncrCount();
                }
                // The short pause keeps the loop from spinning when no line is ready.
                Thread.sleep(10);
            } catch (Exception e) {
                threadSleep(2000);
                logger.error("error: ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a fresh session, asks the helper for the file state and opens the tail channel that
     * getLog reads from. On NOT_FOUND or any exception it leaves m_is_connected false and sets a
     * status that getLog reacts to.
     */
    public void connect2SourceMachine() {
        try {
            logger.debug("start to connect to source machine"
                    + m_machine.m_ip_str);
            if (m_session != null) {
                m_session.disconnect();
            }
            m_session = m_ssh_conn.getNewSession();
            logger.debug("ok, connection is established.");
            m_log_rotate_helper.setSSHConnection(m_ssh_conn);
            FILE_CHANGE file_change_status = m_log_rotate_helper.getLogFilesChanges();
            m_log_file_path = m_log_rotate_helper.getCurLogPath();
            // Example: the file now has 120 lines and 100 were read before the reconnect, so tail
            // -n 20 -f resends only the last 20 and then follows. --retry keeps tail trying if the
            // file cannot be opened.
            if( file_change_status == FILE_CHANGE.NO_CHANGE) {
                int line_num = getCurrentLine(m_log_file_path);
                int remainLines = line_num-m_last_read_line_num;
                assert(remainLines >=0);
                String cmd = "tail --retry -n " + (remainLines) + " -f "
                     + shellQuote(m_log_file_path);
                // The previous tail channel is closed so only one stream feeds m_bufferedReader.
                if (m_channelExec != null) {
                    m_channelExec.disconnect();
                }
                m_channelExec = (ChannelExec) m_session.openChannel("exec");
                m_channelExec.setCommand(cmd);
                m_in = m_channelExec.getInputStream();
                m_channelExec.connect();
                m_bufferedReader = new BufferedReader(new InputStreamReader(
                        m_in, m_log_type.getCharset()));
                m_is_connected = true;
                m_log_rotate_helper.setFileChange(FILE_CHANGE.NO_CHANGE);
            } else if (file_change_status == FILE_CHANGE.FILE_ROTATION) {
                processFileRotate();
            } else {
                logger.error("error happened when calling function  m_log_rotate_helper.getLogFilesChanges()");
                m_status = Constants.status_log_not_found;
                m_is_connected = false;
                return;
            }
            m_status = Constants.status_running;
        } catch (Exception e) {
            logger.error("error: ", e);
            m_is_connected = false;
            m_status = Constants.status_disconnected;
        }
    }

    /**
     * Old files are drained first because collectOldLogs needs the line count of the old file,
     * which is reset to zero only afterwards. The new file is then tailed from its first byte with
     * -c +1, so nothing written since the rotation is missed.
     */
    void processFileRotate() throws JSchException, IOException {
        collectOldLogs();
        m_last_read_line_num = 0;
        m_log_file_path = m_log_rotate_helper.getCurLogPath();

        String cmd = "tail -c +1 -f " + shellQuote(m_log_file_path);
        // Rotation can be handled right after a dropped connection, so a live session is ensured
        // before the channel is opened.
        checkSession();
        if (m_channelExec != null) {
            m_channelExec.disconnect();
        }
        m_channelExec = (ChannelExec) m_session.openChannel("exec");
        m_channelExec.setCommand(cmd);
        m_in = m_channelExec.getInputStream();
        m_channelExec.connect();
        m_bufferedReader = new BufferedReader(new InputStreamReader(m_in,
                                                        m_log_type.getCharset()));
        m_is_connected = true;
        m_log_rotate_helper.setFileChange(FILE_CHANGE.NO_CHANGE);
    }

    public void stop() {
        this.m_is_running = false;
        m_status = Constants.status_stopped;
    }

    /**
     * Counts lines with wc -l on the remote host; -1 means empty output or a failure.
     */
    public int getCurrentLine(String log_filename) {
        String cmd = "cat " + shellQuote(log_filename) + " | wc -l ";
        try {
            String line_str = SSHConnection.exec_one_line(m_ssh_conn, cmd);
            if (line_str.length() <= 0) {
                return -1;
            } else {
                return Integer.parseInt(line_str);
            }
        } catch (Exception e) {
            logger.error("exception: ", e);
        }
        return -1;
    }


    /**
     * Wraps in single quotes and replaces each quote with '\'' (close, escaped quote, reopen). A
     * name like a'b becomes 'a'\''b' and reaches cat or tail as one argument.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Resolves an inode to the name it has now, which after a rotation differs from the name it
     * was tailed under. Returns null on failure, after a one-second pause.
     */
    public String getFilenameByIndex(long index) {
        // ls pads the inode column, and the inode must match whole
        String cmd = "ls -i " + m_log_type.getFileReg() + " | grep '^ *" + index + " '";
        String filename = null;
        try {
            String line_str = SSHConnection.exec_multiline(m_session, cmd);
            // Example: output '  1234 app.log.1' trims to '1234 app.log.1', whose second token is
            // the name.
            String[] str_arr = line_str.trim().split(" ");
            filename = str_arr[1].trim();

        } catch (Exception e) {
            logger.error("error: ", e);
            threadSleep(1000);
        }
        return filename;
    }

    /**
     * Retries getNewSession without delay and returns only once a session is connected.
     */
    public void checkSession() {
        while (!m_session.isConnected()) {
         try {
             m_session = m_ssh_conn.getNewSession();
         } catch (JSchException e) {
            logger.error("err: ",e);
            e.printStackTrace();
         }
        }
    }

    /**
     * Sends what was missed across a rotation: first the unread tail of the previously followed
     * file, then each file written in between, in full and oldest first.
     */
    public void collectOldLogs() {
        logger.debug("========================>collectOldLogs");
        Long last_index = m_log_rotate_helper.getLastIndex();
        ArrayList<Long> unread_index_list = m_log_rotate_helper.getUnreadIndexList();

        // copy unread_index list
        ArrayList<Long> unread_file_index_copy = new ArrayList<Long>();
        // The copy fixes which inodes are read, since getLogFilesChanges on the update thread
        // clears and refills the helper's list.
        for( Long index: unread_index_list )
        {
            unread_file_index_copy.add(index);
        }
        // A null original path means the previous inode is gone, so only the in-between files are
        // read.
        if (m_log_rotate_helper.getOriginalFilePath() != null) {
           checkSession();
           String file_name = getFilenameByIndex(last_index);
           if(file_name == null) {
              return; //try next time
           }
           int line_count = getCurrentLine(file_name);
           // Example: the rotated file has 150 lines and 140 were read, so tail -n 10 fetches the
           // last 10.
           int remainingLines = line_count - m_last_read_line_num;
           if (remainingLines < 0) {
              return ;
           }
           String tail_cmd = "tail -n " + remainingLines + " " + shellQuote(file_name);
           logger.debug(tail_cmd);

            try {
                // exec_ex is given this tailer and returns a count of lines, which is only logged
                // here.
                long count = SSHConnection.exec_ex(m_session, tail_cmd, this);
                logger.info("get " + count + " lines log from file : " + file_name);
            } catch (Exception e) {
                logger.error("", e);
            }
         }

        logger.debug("unread file num: "+ unread_file_index_copy.size());
        for (long index : unread_file_index_copy) {
             checkSession();
             logger.debug("collect logs in  file whose inode num is: " + index );
             String unread_file = getFilenameByIndex(index);
             // Returning here also skips any later unread files in the list.
             if(unread_file == null) {
                 return ;
             }
             // -c +1 outputs the whole file from its first byte.
             String tail_cmd = "tail -c +1 "+ shellQuote(unread_file);
             System.out.println(tail_cmd);
             logger.debug(tail_cmd);
             try {
                 long count = SSHConnection.exec_ex(m_session,
                         tail_cmd, this);
                 logger.info("get " + count + " lines log from file : " + unread_file);
              } catch (Exception e) {
                     logger.error("err:", e);
              }
         }
    }
}
