/*
 * Extends the log policy contract with log file and term accessors.
 */
package com.lordara.inisafenet.iniplugin.log;

public interface FileLogPolicy extends LogPolicy
{
    String getLogFile();
    String getLogTerm();
}
