/*
 * Reports a remote host's current login sessions instead of tailing a file. It repeatedly runs who
 * over SSH and sends the whole output as one record to the LogSender whenever it differs from the
 * previous output. It overrides connect2SourceMachine to only open a session, with no file
 * discovery or tail channel, and run starts no rotation-polling thread. The last output sent is
 * kept in last_log, so an unchanged result produces nothing.
 */
package com.welterex.logtailer;

import com.welterex.Constants.Constants;
import com.welterex.core.LogSender;
import com.welterex.core.LogType;
import com.welterex.core.RemoteMachine;
import com.welterex.core.SSHConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WtmpLogTailer extends LogTailer{
    private static final Logger logger = LoggerFactory.getLogger(LogTailer.class);
    public static final String CMD = "who";
    public static final int KEEP_ALIVE_INTERVAL = 10000;
    /**
     * Output of the last who call that was sent; each new result is compared against it.
     */
    private String last_log = "";
   
    public WtmpLogTailer(RemoteMachine machine, LogType logType, LogSender sender) {
        super(machine, logType, sender);
    } 
    @Override
    public void connect2SourceMachine() {
        try {
          logger.debug("start to connect to source machine"+ m_machine.m_ip_str);
          if (m_session != null) {
              m_session.disconnect();
          }
          m_session = m_ssh_conn.getNewSession();
          logger.debug("ok, connection is established.");
          m_is_connected = true;
          m_status = Constants.status_running;
        } catch (Exception e) {
            logger.error("error: ",e);
            m_is_connected = false;
            m_status = Constants.status_disconnected;
         }
    }


    @Override
    public void run() {
         try {
            m_ssh_conn = new SSHConnection(m_machine.m_ip_str, m_machine.m_username, m_machine.m_password);
         } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.toString());
         }
         connect2SourceMachine();
         getLog();
    }

    @Override
    public void getLog() {
        long time = System.currentTimeMillis();
        while(m_is_running){
            if (m_session == null || !m_session.isConnected()) {
                logger.error("connection is broken, reconnecting...");
                connect2SourceMachine();
                if (!this.m_is_connected) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                       e.printStackTrace();
                    }
                    continue;
                }
            }
            // Unlike LogTailer.getLog, which waits and reconnects, this status ends the loop and
            // so ends run.
            if(this.m_status.equals(Constants.status_log_not_found)) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }

            if (this.m_machine.m_need_pause){
               this.m_status = Constants.status_paused;
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) {
                   logger.error(e.getMessage());
               }
               continue;
            }

            long curTime = System.currentTimeMillis();
            // send keep alive message to keep the connection alive
            if (curTime-time > KEEP_ALIVE_INTERVAL) {
                try {
                    m_session.sendKeepAliveMsg();
                } catch (Exception e) {
                    logger.error("error: ",e);
                }

                time = curTime;
            }
            this.m_status = Constants.status_running;

            String line = null;
            try {
               line = SSHConnection.exec_multiline(m_session, CMD);
               // Identical output is skipped without counting; changed output replaces last_log
               // before it is sent.
               if (last_log.equals(line)) {
                  continue;
               }
               last_log = line;
               m_sender.sendLog(m_sourcetype, last_log);
               IncrCount();
            } catch (Exception e) {
               logger.error("error: ",e);
               continue;
            }
        }
    }
}
