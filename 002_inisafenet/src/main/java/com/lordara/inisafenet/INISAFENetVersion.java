package com.lordara.inisafenet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class INISAFENetVersion {
    private static String version = "7.2.65";
    private static String PRODUCT_UPDATE_DATE = "2022.10.20";
    private static final String PRODUCT_NAME = "INISAFENet";
    private static final String PRODUCT_NAME_NS = "INISAFENet_NS";
    private static final String PRODUCT_NAME_Android = "INISAFENet_Android";
    private static final String PRODUCT_CODE = "INISAFENet(J)";
    private static final String LORDARA_INFO = "Copyright(c) 1997-2014 by ACMESOFT";
    private static String PRODUCT_CUR_DATE;
    private static boolean DEBUG = true;

    public INISAFENetVersion() {
    }

    public static String getProductCode() {
        return "INISAFENet(J)";
    }

    public static String getVersion() {
        return version;
    }

    public static void setProductInfoPrint(boolean debug) {
        DEBUG = debug;
    }

    public static void printVersion(String detailUsing) {
        DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm ss");
        PRODUCT_CUR_DATE = dateformat.format(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("\n***************************************************");
        sb.append("\n* ACMESOFT PRODUCT INFO");
        sb.append("\n***************************************************");
        sb.append("\n- Product : " + (detailUsing == null ? "INISAFENet_NS" : "INISAFENet_NS/" + detailUsing));
        sb.append("\n- Version : " + getVersion() + " release");
        sb.append("\n- Build Date :" + PRODUCT_UPDATE_DATE);
        sb.append("\n- Current Time : " + PRODUCT_CUR_DATE);
        sb.append("\n***************************************************");
        sb.append("\n* Copyright(c) 1997-2014 by ACMESOFT");
        sb.append("\n===================================================");
        sb.append("\n\n");
        if (DEBUG) {
            System.out.println(sb.toString());
        }

    }
}
