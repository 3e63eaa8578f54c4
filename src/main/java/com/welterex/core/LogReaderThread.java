/*
 * Runs one machine's supervision loop. On the first pass it starts a thread for each tailer
 * already in the machine's map. On every pass it reconciles that map with the machine's log type
 * list and then sleeps m_read_conf_secs. New types get a freshly started tailer, changed types are
 * updated in place and reconnected, and types no longer listed are stopped and removed. Every
 * tailer created here shares this thread's single LogSender.
 */
package com.welterex.core;

import com.welterex.logtailer.LogTailer;
import com.welterex.logtailer.WtmpLogTailer;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReaderThread implements Runnable {
    private static final Logger logger = LoggerFactory
            .getLogger(LogReaderThread.class);
    
    public static final String WTMP = "wtmp";

    private RemoteMachine m_machine;
    private volatile boolean m_is_running;
    private Boolean m_is_connected;
    private CollectorConfig m_config;
    private LogSender m_sender;
    /**
     * Same map object as machine.m_type_tailer_map, so changes show through the machine too.
     * ConcurrentHashMap lets stop() iterate it while run() edits it without
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LogTailer> m_type_tailer_map;

    public LogReaderThread(CollectorConfig config, RemoteMachine machine) {
        /*
         * get configuration
         */
        m_machine = machine;
        m_is_running = true;
        m_is_connected = false;
        m_type_tailer_map = machine.m_type_tailer_map;

        m_config = config;
        /*
         * create a LogSender object
         */
        FlumeAddress flumeAddress = new FlumeAddress(m_config.m_flume_addr,
                m_config.m_flume_port);
        FlumeEventSender flumeEventSender = new FlumeEventSender(flumeAddress);
        // One LogSender serves the whole machine. Its synchronized sendLog serializes writes from
        // all the tailer threads created below.
        m_sender = new LogSender(flumeEventSender, m_config, m_machine.m_ip_str);
    }

    @Override
    /* main thread method */
    public void run() {
        boolean firstRun = true;
        while (m_is_running) {
            // Tailers already in the map at startup are only started here. Step 2 skips creating
            // them because their type key already exists.
            if (firstRun) {
                for(LogTailer tailer : m_machine.m_type_tailer_map.values()){
                    Thread t = new Thread(tailer);
                    t.start();
                }
                firstRun = false;
            }
            /*
             * 1. update local machine info
             */
            ArrayList<LogType> type_list = m_machine.m_log_type_list;
            for (LogType logtype : type_list) {
                String type_str = logtype.getType();
                /*
                 * 2. to-read or added, create or update new log reader thread
                 */
                if (!m_type_tailer_map.containsKey(type_str)) { // new type
                    LogTailer logTailer = null;
                    // This is a substring test: any file pattern containing "wtmp" gets the wtmp
                    // tailer.
                    if (logtype.getFileReg().contains(WTMP)) {
                        logTailer = new WtmpLogTailer(m_machine, logtype,
                                m_sender);
                    } else {
                        logTailer = new LogTailer(m_machine, logtype, m_sender);
                    }
                    Thread t = new Thread(logTailer);
                    t.start();
                    m_type_tailer_map.put(type_str, logTailer);

                }
                LogTailer tailer = m_type_tailer_map.get(type_str);
                // Uses LogType.equals(LogType), which compares charset, file pattern, multi-line
                // flag, type and timestamp pattern. Any difference swaps in the new LogType and
                // reconnects the existing tailer instead of starting a new thread.
                if (!tailer.getLogType().equals(logtype)) {
                    tailer.setLogType(logtype); // update LogType
                    tailer.connect2SourceMachine(); // try connect
                }

            }
            /*
             * 3. to-remove, stop delete
             */
            ArrayList<String> temp_list = new ArrayList<String>();
            for (String type : m_type_tailer_map.keySet()) {
                boolean contain = false;
                for (LogType logType : type_list) {
                    if (logType.getType().equals(type)) {
                        contain = true;
                    }
                }
                // not contains the type, stop it and delete
                if (!contain) {
                    temp_list.add(type); // put into temp_list and delete them
                                         // later together
                }
            }
            for (String type : temp_list) {
                m_type_tailer_map.get(type).stop();
                m_type_tailer_map.remove(type);
            }
            /*
             * 4. sleep for a while, read config period
             */
            try {
                // The int product gives milliseconds, e.g. 30 gives 30000. An interrupt is only
                // logged, and the loop goes on unless stop() has cleared m_is_running.
                Thread.sleep(m_config.m_read_conf_secs * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.error("error: ", e);
            }

        }
    }

    /**
     * run() checks m_is_running only at the top of each pass, so it exits once its current sleep
     * ends.
     */
    public void stop() {
        /*
         * Stop all LogTailerThread
         */
        for (LogTailer tailer : m_machine.m_type_tailer_map.values()) {
            tailer.stop();
        }
        m_is_running = false; // notify the end of this thread
    }

}
