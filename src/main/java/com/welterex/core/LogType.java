/*
 * Describes one log type: its name, charset, file name pattern, multi-line flag and timestamp
 * pattern. It is built from a JSON object and written back to one. LogReaderThread compares a
 * tailer's current LogType with the configured one through equals(LogType) and swaps it in when
 * any field differs.
 */
package com.welterex.core;

import com.welterex.Constants.Constants;
import com.welterex.util.CheckUtil;

import org.json.simple.JSONObject;

public class LogType {
	private String m_type;
	private String m_charset;
	private String m_file_reg;
	private boolean m_is_multi_lines;
	private String m_timestamp_reg;
	
	public LogType(String type, String charset, String fileReg, boolean isMultiLines , String timestamp_reg){
		m_type = type;
		m_charset = charset;
		m_file_reg = fileReg;
		m_is_multi_lines = isMultiLines;
		m_timestamp_reg = timestamp_reg;
	}
	
	public String getType(){
		return m_type;
	}
	
	public void setType(String type) {
		m_type = type;
	}
	
	public String getFileReg() {
		return m_file_reg;
	}

	public void setFileReg(String file_reg) {
		m_file_reg = file_reg;
	}

	public boolean isMultiLines() {
		return m_is_multi_lines;
	}

	public String getTimestampReg() {
		return m_timestamp_reg;
	}
	
	public String getCharset(){
		return m_charset;
	}
	
	
	@Override
	public String toString(){
	    StringBuilder builder = new StringBuilder();
	    
	    builder.append("LogType{");
	    builder.append("m_charset='").append(m_charset).append('\'');
	    builder.append("m_type='").append(m_type).append('\'');
        builder.append(", m_file_reg='").append(m_file_reg).append('\'');
        builder.append(", m_is_multi_lines=").append(m_is_multi_lines);
        builder.append(", m_timestamp_reg='").append(m_timestamp_reg).append('\'');
        builder.append('}');
        
        return builder.toString();
	    
	}
	
	/**
	 * This overloads Object.equals rather than overriding it, so it is chosen only when the
	 * argument's static type is LogType.
	 */
	public boolean equals(LogType rhs){
		return m_charset.equals(rhs.m_charset) &&
		m_file_reg.equals(rhs.m_file_reg) &&
		m_is_multi_lines == (rhs.m_is_multi_lines) &&
		m_type.equals(rhs.m_type) &&
		m_timestamp_reg.equals(rhs.m_timestamp_reg);
	}
	
	public static LogType getLogTypeFromJsonObj(String type, JSONObject log_type_obj){
      // A missing charset entry falls back to DEFAULT_CHARSET. The other three keys are required,
      // and a missing one makes toString throw NullPointerException.
      Object charset_value = log_type_obj.get("charset");
      String charset = charset_value == null ? null : charset_value.toString();

      if(charset == null){
          charset = Constants.DEFAULT_CHARSET;
      }
      
      String file_reg = log_type_obj.get("file_reg").toString();
      // parseBoolean yields true only for "true" in any letter case; any other text, e.g. "yes",
      // gives false.
      boolean is_multi_lines = Boolean.parseBoolean(log_type_obj.get("is_multi_lines").toString());
      CheckUtil.checkNull(file_reg, Constants.FILE_REG);
      CheckUtil.checkNull(is_multi_lines, Constants.IS_MULTI_LINES);
      
      String timestamp_reg = log_type_obj.get("timestamp_reg").toString();
      
      return new LogType(type, charset, file_reg, is_multi_lines, timestamp_reg);
      
	}
	
	/**
	 * The type name is left out, matching getLogTypeFromJsonObj, which takes it as a separate
	 * argument. A defaulted charset is written out explicitly.
	 */
	public JSONObject output2JSObj(){
	    JSONObject one_type_log_value = new JSONObject();
        one_type_log_value.put("file_reg", getFileReg());   
        one_type_log_value.put("is_multi_lines", isMultiLines());   
        one_type_log_value.put("timestamp_reg", getTimestampReg());   
        one_type_log_value.put("charset", getCharset());   
        return one_type_log_value;
    }
}
