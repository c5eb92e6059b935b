/*
 * Holds fixed product name, version and build-date constants and prints a banner with them and the
 * current time. The banner goes to standard output only while printing is enabled.
 */
package com.lordara.inisafenet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class INISAFENetVersion {
	
	private static String version = "7.2.61";
	private static String PRODUCT_UPDATE_DATE = "2020.06.15";

	private final static String PRODUCT_NAME = "INISAFENet";
	private final static String PRODUCT_NAME_NS = "INISAFENet_NS";
	private final static String PRODUCT_NAME_Android = "INISAFENet_Android";
	private final static String PRODUCT_CODE = PRODUCT_NAME+"(J)";
	private final static String LORDARA_INFO = "Copyright(c) 1997-2014 by LORDARA";
			
	private static String PRODUCT_CUR_DATE;
	
	/**
	 * Starts as true, so the banner prints unless setProductInfoPrint(false) is called first.
	 * HandShakeManager_RSA prints it from its static initializer, so the call must come before
	 * that class loads.
	 */
	private static boolean DEBUG = true;
	
	/**
	 * 제품코드를 리턴
	 * @return
	 */
	public static String getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * 제품버전을 리턴
	 * @return
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * 제품소개 메시지를 화면에 출력할지의 여부
	 * @param debug
	 *            (true/false)
	 */
	public static void setProductInfoPrint(boolean debug) {
		DEBUG = debug;
	}

	public static void printVersion(String detailUsing) {
		DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm ss");
		// The current time is formatted and stored in a shared static on every call, even when the
		// banner is not printed.
		PRODUCT_CUR_DATE = dateformat.format(new Date());

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("\n***************************************************");
		sb.append("\n* LORDARA PRODUCT INFO");
		sb.append("\n***************************************************");
		sb.append("\n- Version : " + getVersion() + " release");
		sb.append("\n- Build Date :" + PRODUCT_UPDATE_DATE);
		sb.append("\n- Current Time : " + PRODUCT_CUR_DATE);
		sb.append("\n***************************************************");
		sb.append("\n* " + LORDARA_INFO);
		sb.append("\n===================================================");
		sb.append("\n\n");

		if (DEBUG) {
			System.out.println(sb.toString());
		}
	}

}
