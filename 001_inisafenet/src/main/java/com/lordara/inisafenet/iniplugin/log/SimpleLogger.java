/*
 * Writes timestamped, level-tagged lines to a PrintWriter, filtering them by an attached LogPolicy
 * or, without one, by a minimum severity. Each log call goes to println, which asks isLegal,
 * fetches the stream through getLogStream, writes header, message and footer under a lock on the
 * writer, then flushes via closeLogStream. getHeader also sets the shared footer field, so it must
 * run before getFooter for the same line. Subclasses can redirect output by overriding
 * getLogStream and closeLogStream; the default writer wraps System.err.
 */
package com.lordara.inisafenet.iniplugin.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class SimpleLogger implements LogPolicy
{
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNNING = 2;
    public static final int ERROR = 3;
    public static final int FATAL = 4;
    public static final int NONE = 5;

    public static final String[] SEVERITY =
        new String[] {"DEBUG", "INFO", "WARNNING", "ERROR", "FATAL", "NONE"};

    /**
     * Built when the class loads with no policy, so it uses the built-in date format and the DEBUG
     * threshold.
     */
    protected static SimpleLogger defaultLogger = new SimpleLogger();

    protected PrintWriter log;
    protected Properties setup;
    /**
     * Minimum level written when no policy is attached; DEBUG by default, which lets every level
     * through.
     */
    protected int severity;

    protected SimpleDateFormat dateFormatter;

    /**
     * Text appended after each message: empty, or a stack trace when an exception is logged.
     */
    protected String footer;

    protected LogPolicy policy;

    protected SimpleLogger()
    {
        severity = DEBUG;
        this.setPolicy(null);
    }

    public SimpleLogger(LogPolicy policy)
    {
        severity = DEBUG;
        this.setPolicy(policy);
    }


    /**
     * Unlike setLogPolicy, this also resets the output to System.err.
     */
    public void setPolicy(LogPolicy policy)
    {
        this.policy = policy;
        this.recognizePolicy();

        setPrintStream(System.err);
    }

    /**
     * Without a policy the logger's own date pattern is used, since SimpleLogger is itself a
     * LogPolicy.
     */
    protected void recognizePolicy()
    {
        if (policy == null) {
             dateFormatter =
                 new SimpleDateFormat(this.getLoggerDateFormat());
        } else {
            dateFormatter =
                new SimpleDateFormat(policy.getLoggerDateFormat());
        }
    }

    protected void setLogPolicy(LogPolicy policy) throws LoggerException
    {
        this.policy = policy;
        this.recognizePolicy();
    }

    public String getLoggerDateFormat()
    {
        // 12-hour clock with an AM/PM marker placed before the time.
        return "yyyy-MM-dd a hh:mm:ss";
    }

    public String getLogClass()
    {
        return this.getClass().getName();
    }

    protected void setPrintStream(OutputStream out)
    {
        setPrintWriter(new PrintWriter(out));
    }

    protected void setPrintWriter(Writer out)
    {
        setPrintWriter(new PrintWriter(out));
    }

    protected void setPrintWriter(PrintWriter out)
    {
        this.log = out;
    }

    public void setSimpleDateFormat(SimpleDateFormat formatter)
    {
        this.dateFormatter = formatter;
    }

    /**
     * Accepts values up to FATAL; NONE (5) and above throw and leave the threshold unchanged.
     */
    public void setSeverity(int serverity) throws LoggerException
    {
        if (serverity > FATAL) {
            throw new LoggerException("serverity must be less than ERROR");
        }
        this.severity = serverity;
    }

    public void setProperteis(Properties setup)
    {
        this.setup = setup;
    }

    /**
     * Missing or unreadable files throw before anything is read; a load failure is only printed,
     * leaving setup as a new, possibly partly filled Properties.
     */
    public void setProperteis(File file)
        throws FileNotFoundException, LoggerException, java.io.IOException
    {
        setup = new Properties();

        if (!file.exists()) {
            throw(new FileNotFoundException(file.getName() + " is not exists. "));
        }

        if (!file.canRead()) {
            throw(new LoggerException("File Permissiton Exception"));
        }

        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            setup.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {  }
        }
    }

    public boolean log(Object obj, String message, int severity)
    {
        return println(obj, (java.lang.Exception) null, message, severity);
    }

    public boolean log(Object obj, Exception e, String message, int severity)
    {
        return println(obj, e, message, severity);
    }

    /**
     * An attached policy decides alone; otherwise the level passes if it is at least the
     * threshold. For example, threshold INFO (1) lets WARNNING (2) through but drops DEBUG (0).
     */
    public boolean isLegal(Object obj, int severity) throws LoggerException
    {
        if (policy != null) {
            return policy.isLegal(obj, severity);
        }
        return (this.severity <= severity);
    }

    protected boolean println(Object obj, Exception ext, String message, int severity)
    {
        boolean isLegalB = false;
        try {
            // A policy failure is reported on System.err and the message is dropped, since
            // isLegalB stays false.
            isLegalB = isLegal(obj, severity);
        } catch (LoggerException e) {
            System.err.println("[FATL] Logger did't decide policy");
            System.err.println(e.getMessage());
        }

        if(isLegalB){
            try {
                // Subclass hook: if it throws, output falls back to System.err for this line and
                // later ones.
                this.log = getLogStream();
            } catch (LoggerException e) {
                setPrintStream(System.err);
            }
            // Locks the writer so lines written concurrently are not interleaved.
            synchronized (log) {
                try {
                    // With an exception, it replaces obj so getHeader builds a stack-trace footer
                    // and omits the class name.
                    if (ext != null) obj = ext;
                    // getHeader is evaluated before getFooter in this concatenation, which the
                    // footer field depends on.
                    log.println(getHeader(severity, obj) + message + getFooter());
                } catch (Exception e) {
                    // A write failure, including an unrecognized severity from getHeader, is
                    // logged again at FATAL with this logger as source; true is still returned
                    // below.
                    println(this, e, "SimpleLoggerException", FATAL);
                }
            }
            closeLogStream();
            return true;
        } else {
            return false;
        }
    }

    protected PrintWriter getLogStream() throws LoggerException
    {
        return log;
    }

    protected void closeLogStream()
    {
        log.flush();
    }

    /**
     * For a String source at INFO the header is the formatted date followed by " [INFO]
     * java.lang.String "; a null source gets no class name.
     */
    protected String getHeader(int severity, Object obj) throws LoggerException
    {
        String ret =
            getFormattingDate()
            + " " + "[" +
            getSeverityStr(severity) + "] ";

        if (obj instanceof Throwable) {
            setFooter(obj);
        } else if (obj != null){
            setFooter();
            ret += (getClassName(obj) + " ");
        } else {
            setFooter();
        }

        return ret;
    }

    protected void setFooter(Object obj)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable ext = (Throwable) obj;
        pw.flush();
        ext.printStackTrace(pw);
        // The footer starts on a new line and ends with "--" after the trace.
        footer = "\n"+sw.toString()+"--";
    }

    protected void setFooter()
    {
        footer = "";
    }

    protected String getFooter()
    {
        return footer;
    }

    protected String getFormattingDate()
    {
        return getFormattingDate(dateFormatter);
    }

    protected String getFormattingDate(SimpleDateFormat formatter)
    {
        return (formatter.format(new Date()));
    }

    public String getClassName(Object obj)
    {
        // A Class argument names that class itself, so String.class gives java.lang.String rather
        // than java.lang.Class.
        return ((obj instanceof java.lang.Class) ?
                   ((Class) obj).getName() : obj.getClass().getName());
    }

    public static String getSeverityStr(int severity) throws LoggerException
    {
        // Values 0 to 5 map to their names; 6 or more throw.
        if (severity >= SEVERITY.length) {
            throw new LoggerException(severity + " is not recognized. ");
        }
        return SEVERITY[severity];
    }

    /**
     * Case-insensitive exact match, so "info" gives 1; "WARN" is not recognized, only "WARNNING".
     */
    public static int getIntSeverity(String str) throws LoggerException
    {
        if (str == null) throw new LoggerException("getIntSeverity variable is null");
        int i;
        for (i = 0; i < SEVERITY.length; i++) {
            str = str.toUpperCase();
            if (SEVERITY[i].equals(str))
                break;
        }
        // The loop ends with i equal to the array length only when no name matched.
        if (i >= SEVERITY.length) {
            throw new LoggerException(str + " is not recognized.");
        }
        return i;
    }

    /**
     * Writes just an empty line, through the same stream hook and flush that println uses.
     */
    public void printSystemInfo()
    {
        try {
            this.log = getLogStream();
        } catch (LoggerException e) {
            setPrintStream(System.err);
        }

        log.println();
        closeLogStream();
    }
}
