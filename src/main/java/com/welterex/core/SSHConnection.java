/*
 * Wraps JSch password logins to one host and runs remote commands over exec channels, returning
 * the output as one line, one string, a list of lines, or by streaming lines into a LogTailer's
 * sender. Helpers taking an SSHConnection open a fresh session per call and disconnect it in
 * finally; overloads taking a Session leave its lifetime to the caller. The multi-line readers
 * treat a command as done once no line has been ready for a set run of 100 ms sleeps, not when the
 * channel reports exit.
 */
package com.welterex.core;

import com.welterex.logtailer.LogTailer;
import com.welterex.util.EncriptUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHConnection {
	private static final Logger logger = LoggerFactory.getLogger(SSHConnection.class);
	public static final int DEF_PORT = 22;
	private JSch jsch;
	private boolean is_connected;
	private String username;
	private String password;
	private String ip;
	private int port;
	
	/**
	 * "host:2222" gives port 2222; any other number of colon-separated parts keeps the whole
	 * string as host with port 22, and a non-numeric port throws NumberFormatException. The
	 * password is decoded once here and kept for every later login.
	 */
	public SSHConnection(String ip_str, String user, String encrypted_password) throws Exception{
		String [] arr = ip_str.split(":");
		if (arr.length == 2) {
			port = Integer.parseInt(arr[1]);
			ip = arr[0];
		} else {
			ip = ip_str;
			port = DEF_PORT;
		}
		username = user;
		password = EncriptUtil.decode(encrypted_password);
	}
	
	public boolean is_connected(){
		return is_connected;
	}
	
	/**
	 * The JSch instance is created on first use and reused, but each call logs in anew and returns
	 * a separate connected session.
	 */
	public Session getNewSession() throws  JSchException {
	    if (jsch == null) {
		      jsch = new JSch();		
		}
		// host keys are checked against the user's OpenSSH known_hosts, read again at each login
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		Session s = jsch.getSession(username, ip, port);
	    s.setPassword(password);
	    Hashtable<String , String > config = new Hashtable <String , String >(); 
	    config.put( "StrictHostKeyChecking" , "yes" );
	    s.setConfig(config);
		// Waits up to 15000 ms; with StrictHostKeyChecking set to yes, a host missing from
		// known_hosts makes connect throw JSchException.
		s.connect(15000);
		// 每1200ms发送包保活
		s.setServerAliveInterval(1200);
		return s;
	}
	
	public JSch get_jsch(){
		return jsch;
	}
	
	/**
	 * Starts the command and disconnects right away, without reading output or waiting for the
	 * exit status.
	 */
	public void _exec(Session session, String cmd) throws JSchException {
		ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
		channelExec.setCommand(cmd);
		channelExec.connect();
		channelExec.disconnect();
	}
	
	public static String exec_one_line(SSHConnection sshConnection, String cmd) throws Exception {
		Session session = sshConnection.getNewSession();
		try {
			ChannelExec channelExec = (ChannelExec)session.openChannel("exec");	
			channelExec.setCommand(cmd);
			channelExec.setInputStream(null);
			channelExec.setErrStream(System.err);
        
			InputStream in = channelExec.getInputStream();
			channelExec.connect();
		
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			String ret_string = "";
		
			// Waits a fixed 2 s, then polls every 100 ms until output is ready or the channel
			// closes; only the first line is returned, null if nothing was printed.
			Thread.sleep(2000);
			while (!bufferedReader.ready() && !channelExec.isClosed()) {
				Thread.sleep(100);
			}
			ret_string = bufferedReader.readLine();		
			channelExec.disconnect();

			return ret_string;
		} finally {
			session.disconnect();
		}
	}
	
	public static String exec_multiline(SSHConnection sshConnection, String cmd) throws Exception {
		Session session = sshConnection.getNewSession();
		try {
			return exec_multiline(session, cmd);
		} finally {
			session.disconnect();
		}
	}
	
	public static String exec_multiline(Session session, String cmd) throws Exception {
		/*重连session机制加于此*/
		if(!checkSession(session)){
			logger.error("can not reconnect session...");
			return null;
        }
		
		ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
		
		channelExec.setCommand(cmd);
		channelExec.setInputStream(null);
		channelExec.setErrStream(System.err);
        
		InputStream in = channelExec.getInputStream();
		
		channelExec.connect();
		
		int i = 0;
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		String ret_string = "";
		
		// i counts consecutive empty polls and resets on each line, so the loop ends after 21
		// empty polls, about 2.1 s of silence; each line gains a trailing newline.
		do {
			if (!bufferedReader.ready()) {
				Thread.sleep(100);
				i++;
			} else {
				i = 0;
				ret_string = ret_string + bufferedReader.readLine() + "\n";
			}
		} while (i <= 20);
		
		channelExec.disconnect();

		return ret_string;
	}
	
/**
 * 确保session已打开（建立连接）, 若未打开, 重新连接
 */
	public static boolean checkSession(Session session){
		// Connection errors are only logged; the caller learns the outcome from the returned
		// isConnected value.
		if(!session.isConnected()){
			try {
				session.connect();
			} catch (JSchException e) {
				logger.error("", e);
			}
		}
		return session.isConnected();
	}
	
	public static ArrayList<String> exec_ex(SSHConnection sshConnection, String cmd) throws Exception {
		Session session = sshConnection.getNewSession();
		try {
			return exec_ex(session, cmd);
		} finally {
			session.disconnect();
		}
	}
	
	/**
	 * Same 2.1 s idle rule as exec_multiline, but without the session reconnect check.
	 */
	public static ArrayList<String> exec_ex(Session session, String cmd) throws Exception {
		ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
		
		assert channelExec !=null;
		channelExec.setCommand(cmd);
		channelExec.setInputStream(null);
		channelExec.setErrStream(System.err);
        
		InputStream in = channelExec.getInputStream();
		
		channelExec.connect();
		
		int i = 0;
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		ArrayList<String> ret_list = new ArrayList<String>();
		do {
			if (!bufferedReader.ready()) {
				Thread.sleep(100);
				i++;
			} else {
				i = 0;
				ret_list.add(bufferedReader.readLine());
			}
		} while (i <= 20);
		
		channelExec.disconnect();

		return ret_list;
	}
	
	/**
	 * @brief:
	 * 		实现多行日志版的exec函数，每阅读完一条多行日志发往flume
	 */
	public static long exec_ex(SSHConnection connection, String cmd, LogTailer tailer) throws Exception {
		Session session = connection.getNewSession();
		try {
			return exec_ex(session, cmd, tailer);
		} finally {
			session.disconnect();
		}
	}
	
	public static long exec_ex(Session session, String cmd, LogTailer tailer) throws Exception {
		long count = 0;
		
		LogSender sender = tailer.getSender();
		String sourcetype = tailer.getSourceType();
		
		ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
		
		channelExec.setCommand(cmd);
		channelExec.setInputStream(null);
		channelExec.setErrStream(System.err);
        
		InputStream in = channelExec.getInputStream();
		
		channelExec.connect();
		
		int i = 0;
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		
		long last_read_time = System.currentTimeMillis();
		
		String multi_lines_log = "";
		do {
			long current_time = System.currentTimeMillis();
			// Sends a keepalive every 20 s while the loop runs.
			if (current_time - last_read_time > 20 * 1000) {
				session.sendKeepAliveMsg();
				last_read_time = current_time;
			}
			if (bufferedReader.ready()) {
				i = 0;
				String line = bufferedReader.readLine();
				
				count++;
				// A line matching m_pattern starts a new record and flushes the previous one;
				// other lines are appended with a newline. Lines "T1 a", "  at x", "T2 b" send "T1
				// a\n  at x" when "T2 b" arrives, and "T2 b" is flushed after the loop.
				if(tailer.m_is_multi_lines){
					Matcher m = tailer.m_pattern.matcher(line);
					if (m.find()) {
						if(multi_lines_log.length() > 0) {
							logger.debug("------------------>" + "multi-line log: \n\n" + multi_lines_log + "\n");
							sender.sendLog(sourcetype, multi_lines_log);
						}
						multi_lines_log = line;
					}
					else{
						logger.info("can not match " + line + " with reg: " + tailer.m_ts_regex);
						multi_lines_log = multi_lines_log.concat("\n").concat(line);
					}
				}
				else
					sender.sendLog(sourcetype, line);
			} else {
				Thread.sleep(100);
				i++;
			}
		} while (i <= 51);
		if (multi_lines_log.length() > 0)
			sender.sendLog(sourcetype, multi_lines_log);
        
        // count holds raw lines read, not records sent, and is added to the tailer's running
        // total.
        tailer.IncrCount(count);
		channelExec.disconnect();

		return count;
	}
}
