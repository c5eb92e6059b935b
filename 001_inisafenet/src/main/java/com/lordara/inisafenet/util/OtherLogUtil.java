package com.lordara.inisafenet.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 디버그정보, 에러정보 출력 및 처리
 * 
 * DEBUG, INFO, NOTICE, WARN, ERROR 로그레벨에 따라서 해당 로그를 출력
 */
public class OtherLogUtil implements Serializable {
	private byte[] openChar = "[".getBytes();
	private byte[] closeChar = "]".getBytes();
	private byte[] tabChar = "\t".getBytes();
	private byte[] lf = System.getProperty("line.separator").getBytes();
	private byte[] semi = ":".getBytes();

	OutputStream out_Stm = null;
	String log_msg = null;
	String log_level = null;
	/**
	 * Defaults to 0, so instances built without a mode write only "e" messages until covertMode is
	 * called.
	 */
	int mode_num = 0;
	int log_num = 0;

	/**
	 * OtherLogUtil 생성자
	 */
	public OtherLogUtil() {
		// default constructor
	}

	/**
	 * OtherLogUtil 생성자
	 * 
	 * @param out
	 *            : OutputStream
	 */
	public OtherLogUtil(OutputStream out) {
		out_Stm = out;
	}

	/**
	 * OtherLogUtil 생성자
	 * 
	 * @param mode
	 *            : 설정된 로그레벨
	 * @param out
	 *            : OutputStream
	 */
	public OtherLogUtil(String mode, OutputStream out) {
		covertMode(mode);
		out_Stm = out;
	}

	/**
	 * Log 출력 메소드
	 * 
	 * @param level
	 *            : 발생한 에러의 로그레벨
	 * @param msg
	 *            : 로그메시지
	 */
	public void log(String level, String msg) {

		try {
			// This sets the instance field log_num before the check. An unrecognised level letter
			// keeps the value left by the previous call.
			covertlog(level);

			// Lower numbers are more severe (error 0, warn 1, notice 2, info 3, debug 4). A
			// message is written only when its number is at most the configured mode. For example,
			// mode "warn" (1) writes "e" and "w" but drops "i" (3).
			if (log_num <= mode_num) {
				out_Stm.write(openChar);
				out_Stm.write(getCurrentTime().getBytes());
				out_Stm.write(closeChar);
				out_Stm.write(tabChar);
				out_Stm.write(getLogLevel(level).getBytes());
				out_Stm.write(tabChar);
				out_Stm.write(msg.getBytes());
				out_Stm.write(lf);
				
			}
		}catch(IOException e)
		{
			// Write failures are printed here and never reach the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Log 출력 메소드
	 * 
	 * @param level
	 *            : 발생한 에러의 로그레벨
	 * @param msg
	 *            : 로그메시지
	 * @param tw
	 *            : 메시지를 출력할 Throwable
	 */
	public void log(String level, String msg, Throwable tw) {
		try {
			covertlog(level);

			if (log_num <= mode_num) {
				out_Stm.write(openChar);
				out_Stm.write(getCurrentTime().getBytes());
				out_Stm.write(closeChar);
				out_Stm.write(tabChar);
				out_Stm.write(getLogLevel(level).getBytes());
				out_Stm.write(tabChar);
				out_Stm.write(msg.getBytes());
				out_Stm.write(semi);
				// String.valueOf writes "null" when the Throwable has no message.
				out_Stm.write(String.valueOf(tw.getMessage()).getBytes());
				out_Stm.write(lf);
			}
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 현재시각을 구하는 메소드
	 * 
	 * @return 현재시각
	 */
	public String getCurrentTime() {
		// A new formatter is built per call because SimpleDateFormat is not safe to share across
		// threads.
		DateFormat myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm ss");
		Date currentTime = new Date();
		return myDate.format(currentTime);
	}

	/**
	 * 로그레벨을 출력용 문자열로 변환하는 메소드
	 * 
	 * @param level
	 *            : 발생한 로그레벨
	 * @return : 로그레벨 문자열
	 */
	public String getLogLevel(String level) {
		String log_level = null;
		// Besides choosing the label, this sets log_num again with the same codes as covertlog.
		// "v" is the code for NOTICE.
		if (level.equalsIgnoreCase("d")) // enable to debug
		{
			log_level = "[DEBUG]";
			log_num = 4;
		} else if (level.equalsIgnoreCase("i")) // enable to info
		{
			log_level = "[INFO]";
			log_num = 3;
		} else if (level.equalsIgnoreCase("v")) // enable to notice
		{
			log_level = "[NOTICE]";
			log_num = 2;
		} else if (level.equalsIgnoreCase("e")) // enable to error
		{
			log_level = "[ERROR]";
			log_num = 0;
		} else if (level.equalsIgnoreCase("w")) // enable to warn
		{
			log_level = "[WARN]";
			log_num = 1;
		}

		return log_level;
	}

	/**
	 * 설정된 로그레벨을 수치화 하는 메소드
	 * 
	 * @param mode
	 *            : 설정된 로그레벨
	 */
	public void covertMode(String mode) {
		// Matching ignores case. An unrecognised name leaves mode_num unchanged.
		if (mode.equalsIgnoreCase("debug")) // enable to debug
			mode_num = 4;

		else if (mode.equalsIgnoreCase("info")) // enable to info
			mode_num = 3;

		else if (mode.equalsIgnoreCase("notice")) // enable to notice
			mode_num = 2;

		else if (mode.equalsIgnoreCase("warn")) // enable to warn
			mode_num = 1;

		else if (mode.equalsIgnoreCase("error")) // enable to error
			mode_num = 0;

	}

	/**
	 * 발생된 로그레벨을 수치화 하는 메소드
	 * 
	 * @param mode
	 *            : 발생된 로그레벨
	 */
	public void covertlog(String mode) {
		if (mode.equalsIgnoreCase("d")) // enable to debug
			log_num = 4;

		else if (mode.equalsIgnoreCase("i")) // enable to info
			log_num = 3;

		else if (mode.equalsIgnoreCase("v")) // enable to notice
			log_num = 2;

		else if (mode.equalsIgnoreCase("w")) // enable to warn
			log_num = 1;

		else if (mode.equalsIgnoreCase("e")) // enable to error
			log_num = 0;
	}

}
