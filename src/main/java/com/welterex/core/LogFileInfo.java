package com.welterex.core;

/**
 * Desc: LogFileInfo describes one file matching a log type's file_reg: its name, inode and mtime.
 */
public class LogFileInfo {
	private String m_filename;
	/**
	 * The file's inode number, per the class comment; a long, so numbers past 32 bits still fit.
	 */
	private long m_file_index_num;
	private long m_mtime;

	public String getFilename() {
		return m_filename;
	}

	public void setFilename(String filename) {
		m_filename = filename;
	}

	public long getFileIndexNum() {
		return m_file_index_num;
	}

	public void setFileIndexNum(long index_num) {
		m_file_index_num = index_num;
	}

	public long getmtime() {
		return m_mtime;
	}

	public void setLastModificationTime(long mtime) {
		m_mtime = mtime;
	}
}
