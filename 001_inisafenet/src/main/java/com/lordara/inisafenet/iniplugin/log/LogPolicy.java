/*
 * Contract deciding whether a message is logged, plus date format and logger class.
 */
package com.lordara.inisafenet.iniplugin.log;

public interface LogPolicy
{
    boolean isLegal(Object obj, int severity) throws LoggerException;
    String getLoggerDateFormat();
    String getLogClass();
}
