/*
 * Buffers formatted events for one machine and ships them to Flume in batches. sendLog adds events
 * until the buffer reaches batch_size or a minute has passed since last_time, then sends the
 * buffer and starts a new one holding the current event. A background task checks every 10 seconds
 * and flushes a buffer that has waited a minute with no new logs. Both paths lock the LogSender
 * instance, so the buffer, logCount and last_time change under one lock.
 */
package com.welterex.core;

import com.welterex.logtailer.LogTailer;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.flume.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSender {
    private static final Logger logger = LoggerFactory
            .getLogger(LogTailer.class);

    private FlumeEventSender m_flume_sender;
    private String m_source_ip;
    private long last_time;
    private long cur_time;
    private long logCount = 0;
    public ArrayList<Event> m_temp_event_array;
    private CollectorConfig m_config;

    /**
     * Static, so each constructor overwrites it and all instances share the most recent config's
     * batch size.
     */
    public static int batch_size;

    public LogSender(FlumeEventSender sender, CollectorConfig config,
            String source_ip) {
        m_flume_sender = sender;
        m_temp_event_array = new ArrayList<Event>();
        m_config = config;
        m_source_ip = source_ip;
        last_time = System.currentTimeMillis();
        cur_time = last_time;
        
        batch_size = config.m_flume_batch_size;
        
        ScheduledExecutorService countSchedule = Executors
                .newSingleThreadScheduledExecutor();
        countSchedule.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                logger.info(" Sended log count ============>" + source_ip + ": "+logCount);
                // events held while no new log arrives go out once the limit time (1 min) has passed
                synchronized (LogSender.this) {
                    // Sends only if events are held, a minute has passed and delivery succeeds. On
                    // failure the events stay for the next tick or the next sendLog.
                    if (m_temp_event_array.size() > 0 && System.currentTimeMillis() - last_time >= 60 * 1000
                            && m_flume_sender.send_event_in_batch(m_temp_event_array)) {
                        logCount += m_temp_event_array.size();
                        last_time = System.currentTimeMillis();
                        m_temp_event_array.clear();
                    }
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public synchronized void sendLog(String type, String log) {
        cur_time = System.currentTimeMillis();
        Event e = EventFormatter.format_event_log(log, type, m_source_ip);
        //not reaching batch size, and not reaching the limit time (1 min)
        //add it to the m_temp_event_array
        if (m_temp_event_array.size() < batch_size
                && cur_time - last_time < 60 * 1000) {
            m_temp_event_array.add(e);
            logger.debug("add " + type + " log into temp cache");
            return;
        }
        // Reached when the buffer is full or a minute has passed. For example, with last_time 0
        // and cur_time 61000, last_time moves to 61000 even if the send below fails, so later
        // calls buffer again for another minute.
        if (cur_time - last_time >= 1 * 60 * 1000) {
            last_time = cur_time;
        }
        logger.debug("--------------->send log");
        // The buffer is sent without e, which is held back as the first event of the next batch.
        if (m_flume_sender.send_event_in_batch(m_temp_event_array)) {
            logCount += m_temp_event_array.size();
            logger.debug("------------->succeed in sending "
                    + m_temp_event_array.size() + " log events");
            last_time = cur_time;
            m_temp_event_array.clear();
            // keep the current event for the next batch
            m_temp_event_array.add(e);
        }else{
            m_temp_event_array.add(e);
            logger.warn("failed in sending log events");
            // While sends keep failing, the buffer grows by one event per call, and every call
            // past batch_size retries the send. Once the buffer exceeds m_send_cache_max_size, all
            // held events are dropped.
            if (m_temp_event_array.size() > m_config.m_send_cache_max_size) {
                logger.warn("can not send log events for too long time, clear temp cache.");
                m_temp_event_array.clear();
                last_time = cur_time;
            }
        }
    }

}
