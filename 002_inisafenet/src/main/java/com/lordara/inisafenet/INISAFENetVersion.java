/*
 * Holds the library's fixed product identity strings and prints a boxed product banner to standard
 * output on demand. Each call to printVersion first stamps the current time into the shared static
 * PRODUCT_CUR_DATE and then builds the banner. The static DEBUG flag starts true, is changed
 * through setProductInfoPrint, and decides whether the banner is printed at all.
 */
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
    private static final String PRODUCT_CODE = PRODUCT_NAME + "(J)";
    private static final String LORDARA_INFO = "Copyright(c) 1997-2014 by ACMESOFT";
    private static String PRODUCT_CUR_DATE;
    private static boolean DEBUG = true;

    public static String getProductCode() {
        return PRODUCT_CODE;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Only gates the console output of printVersion; the banner is still built and the current
     * time still recorded when printing is off.
     */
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
        // A null detailUsing prints the bare INISAFENet_NS name; otherwise the detail follows a
        // slash, so "X" gives INISAFENet_NS/X.
        sb.append("\n- Product : " + (detailUsing == null ? PRODUCT_NAME_NS : PRODUCT_NAME_NS + "/" + detailUsing));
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
