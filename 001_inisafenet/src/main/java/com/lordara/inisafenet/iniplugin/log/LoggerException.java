/*
 * Checked exception carrying a message for logger setup and policy failures.
 */
package com.lordara.inisafenet.iniplugin.log;

public class LoggerException extends Exception
{
    public LoggerException(String err)
    {
        super(err);
    }
}
