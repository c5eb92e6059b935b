/*
 * Static front end that builds one shared SimpleLogger from a policy and forwards level-tagged
 * messages to it. A start method wraps properties or a file path in a LogPolicyImpl, loads the
 * logger class that policy names by reflection, and enables logging. Each level method returns
 * false unless logging is enabled and a logger exists; otherwise it returns whatever the logger's
 * log call returns. endLogging only disables forwarding.
 */
package com.lordara.inisafenet.iniplugin.log;

import java.util.Properties;

public class Logger
{
    /**
     * Levels in ascending order; they index SEVERITY and match SimpleLogger's values, so a level
     * passed here means the same there.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNNING = 2;
    public static final int ERROR = 3;
    public static final int FATAL = 4;
    public static final int NONE = 5;

    public static final String[] SEVERITY =
        new String[] {"DEBUG", "INFO", "WARNNING", "ERROR", "FATAL", "NONE"};

    /**
     * Shared by every static method and replaced on each start call.
     */
    protected static SimpleLogger logger = null;
    protected static boolean canLogging = false;

    public static String startLogging(java.util.Properties policyProperty)
        throws LoggerException
    {
        LogPolicy logPolicy = new LogPolicyImpl(policyProperty);
        logger = makeLogger(logPolicy);
        canLogging = true;
        return logPolicy.getLogClass(); 
    }

    /**
     * Same as startLogging, but the policy is built from a properties file path.
     */
    public static String loggingStart(String policyPropertyFile)
        throws LoggerException
    {
        LogPolicy logPolicy = new LogPolicyImpl(policyPropertyFile);
        logger = makeLogger(logPolicy);
        canLogging = true;
        return logPolicy.getLogClass(); 
    }

    public static SimpleLogger makeLogger(LogPolicy policy) throws LoggerException
    {
        String logClass = policy.getLogClass();
        SimpleLogger logger = null;

        try {
            // The named class needs an accessible no-argument constructor and must be a
            // SimpleLogger. For SimpleLogger itself, the policy attached afterwards via
            // setLogPolicy leaves output on the System.err writer set by the constructor.
            Object obj = Class.forName(logClass).newInstance();
            logger = (SimpleLogger) obj;
            logger.setLogPolicy(policy);
            return logger;
        } catch (ClassNotFoundException e) {
            throw new LoggerException("Logger Factory LOG_CLASS not found : "+logClass);
        } catch (java.lang.IllegalAccessException ie) {
            throw new LoggerException("Logger Factory LOG_CLASS cannat access : "+ie.getMessage());
        } catch (java.lang.InstantiationException ite) {
            throw new LoggerException("Logger Factory LOG_CLASS cannot initiate : "+ite.getMessage());
        }
    }

    public static boolean debug(Object o, String debugMessage)
    {
        if (canLogging && logger != null) {
            return logger.log(o, debugMessage, DEBUG);
        }
        return false;
    }

    public static boolean info(Object o, String infoMessage)
    {
        if (canLogging && logger != null) {
            return logger.log(o, infoMessage, INFO);
        }
        return false;
    }

    public static boolean warn(Object o, String warnMessage)
    {
        if (canLogging && logger != null) {
            return logger.log(o, warnMessage, WARNNING);
        }
        return false;
    }

    /**
     * Passes the exception so its stack trace is appended after the message.
     */
    public static boolean error(Object o, String errorMessage, Exception ext)
    {
        if (canLogging && logger != null) {
            return logger.log(o, ext, errorMessage, ERROR);
        }
        return false;
    }

    public static boolean error(Object o, String errorMessage)
    {
        if (canLogging && logger != null) {
            return logger.log(o, errorMessage, ERROR);
        }
        return false;
    }

    public static boolean fatal(Object o, String fatalMessage)
    {
        if (canLogging && logger != null) {
            return logger.log(o, fatalMessage, FATAL);
        }
        return false;
    }

    public static boolean printSystemInfo()
    {
        if (canLogging && logger != null) {
            logger.printSystemInfo();
            return true;
        }
        return false;
    }

    public static SimpleLogger getLogger()
    {
        return logger;
    }

    /**
     * Keeps the logger object, so getLogger still returns it, but every level method returns false
     * until a start method runs again.
     */
    public static void endLogging()
    {
        canLogging = false;
    }
}
