/*
 * Builds logging settings from a Properties set, either loaded as a classpath resource next to
 * this class or passed in. It splits them into fixed LOG_* settings and a table from class name to
 * severity name. Both constructors run makePolicy after the properties are set. isLegal then
 * checks a message's severity against the entry for an object's class, or against the default
 * level.
 */
package com.lordara.inisafenet.iniplugin.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class LogPolicyImpl implements FileLogPolicy
{
    protected Properties policy;
    protected String 	policyFile;

    protected Hashtable classHash;

    protected int DEFAULT_LEVEL;

    protected String loggerClassName;
    protected String loggerDateFormat;
    protected String logTerm;
    protected String logFile;
    protected String logClass;

    public LogPolicyImpl(String logPropertyFile) throws LoggerException
    {
        policyFile = logPropertyFile;
        loadProperty(logPropertyFile);
        makePolicy();
    }

    public LogPolicyImpl(Properties logPolicyProperty) throws LoggerException
    {
        policy = logPolicyProperty;
        makePolicy();
    }

    public void loadProperty(String logPropertyFile) throws LoggerException
    {
        policy = new Properties();
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package; a resource it cannot find gives null.
        InputStream in = this.getClass().getResourceAsStream(logPropertyFile);

        try {
            if (in == null) throw new LoggerException("Policy file not found");
            policy.load(in);
            if (in != null) in.close();
        } catch (IOException e) {
            throw new LoggerException("Policy File IOException " + e.getMessage());
        } finally {
            // Also closes the stream when loading fails; errors from closing are ignored.
            try {
                if (in != null) in.close();
            } catch (Exception ee) { }
        }
    }

    protected void makePolicy() throws LoggerException
    {
        Enumeration enu = policy.propertyNames();
        classHash = new Hashtable();

        // Each setting falls back to the literal shown when its key is absent.
        logClass =
            policy.getProperty(
                "LOG_CLASS", "com.lordara.inisafenet.iniplugin.log.SimpleLogger");
        logFile = policy.getProperty("LOG_FILE", "logfile");
        logTerm = policy.getProperty("LOG_TERM", "DAY");
        loggerDateFormat =
            policy.getProperty("LOG_DATE_FORMAT", "yyyy-MM-dd a hh:mm:ss");
        // A missing LOG_DEFAULT means "NONE". SimpleLogger.getIntSeverity converts it and may
        // throw LoggerException.
        DEFAULT_LEVEL =
            SimpleLogger.getIntSeverity(policy.getProperty("LOG_DEFAULT", "NONE"));

        while (enu.hasMoreElements()) {

            String property = (String) enu.nextElement();
            // Every key beginning with "LOG" is skipped, not only the ones read above. Each other
            // key is treated as a fully qualified class name mapped to a severity name.
            if (property.startsWith("LOG"))
                continue;
            classHash.put(property, policy.getProperty(property));
        }
    }

    public boolean isLegal(Object obj, int severity) throws LoggerException
    {
        String className = null;
        String severityStr = null;
        if (obj != null) {
            if (obj instanceof java.lang.Class) {
                Class me = (java.lang.Class) obj;
                className = me.getName();
            } else {
                className = obj.getClass().getName();
            }
            // Lookup is by exact class name, with no fallback to a superclass or package. A Class
            // argument is looked up by the class it names.
            severityStr = (String) classHash.get(className);
        }
        // A null object or an unlisted class uses the default. A message passes when its severity
        // is at least the threshold: a threshold of 3 rejects severity 2.
        if (severityStr == null) {	// default
        	return (DEFAULT_LEVEL <= severity);
        } else {	// specified
        	// The stored severity string is converted again on every call.
        	return (SimpleLogger.getIntSeverity(severityStr) <= severity);
        }
    }

    public String getLoggerDateFormat()
    {
        return this.loggerDateFormat;
    }

    public String getLogClass()
    {
        return this.logClass;
    }

    public String getLogFile()
    {
        return this.logFile;
    }

    public String getLogTerm()
    {
        return this.logTerm;
    }
}
