/*
 * Writes log output to a file whose name is a base name plus a date suffix chosen by a term
 * setting, so entries go to a new file each day, week or month, or to one file for PERMANENT. The
 * name and term come from constructor arguments or from a FileLogPolicy, whose term string is
 * turned into an index through TERM. getLogStream opens the file for appending each time it is
 * called, and closeLogStream flushes and closes the inherited log writer.
 */
package com.lordara.inisafenet.iniplugin.log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLogger extends SimpleLogger
{
    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    public static final int PERMANENT = 3;

    /**
     * Order must match the DAY..PERMANENT constants, because getIntTerm returns the array index as
     * the term value.
     */
    public static final String[] TERM =
        new String[] {"DAY", "WEEK", "MONTH", "PERMANENT"};

    private String fileName;
    private int term;
    private File dir;
    private Date date;
    private SimpleDateFormat format;

    public FileLogger()
    {
        this.fileName = "log";
        this.term = PERMANENT;
    }

    public FileLogger(LogPolicy policy) throws LoggerException
    {
        // Only a FileLogPolicy supplies the name and term; any other policy leaves the same
        // defaults as the no-argument constructor.
        if (policy instanceof FileLogPolicy) {
            recognizePolicy(policy);
        } else {
            this.fileName = "log";
            this.term = PERMANENT;
        }
    }

    public FileLogger(final String fileName)
    {
        this(fileName, PERMANENT);
    }

    public FileLogger(final String fileName, int term)
    {
        this.fileName = fileName;
        this.term = term;
    }

    protected void recognizePolicy(LogPolicy policy) throws LoggerException
    {
        FileLogPolicy p = (FileLogPolicy) policy;

        super.recognizePolicy();
        this.fileName = p.getLogFile();
        // An unknown term string makes getIntTerm throw after fileName has already been replaced.
        setTerm(getIntTerm(p.getLogTerm()));
    }

    protected void setLogPolicy(LogPolicy policy)
        throws LoggerException
    {
        // The policy is stored in the superclass before the file settings are read from it.
        super.setPolicy(policy);
        if (policy instanceof FileLogPolicy) {
            recognizePolicy(policy);
        } else {
            this.fileName = "log";
            this.term = PERMANENT;
        }
    }

    public void setTerm(int term)
    {
       this.term = term;
    }

    public int getTerm()
    {
        return term;
    }

    public String getLogClass()
    {
        return this.getClass().getName();
    }

    public static SimpleLogger getInstance() throws LoggerException
    {
        // The shared default is also replaced when it exists but is some other logger type.
        if (defaultLogger == null  || !(defaultLogger instanceof FileLogger)) {
            defaultLogger = new FileLogger("log");
            defaultLogger.setSeverity(DEBUG);
        }
        return	defaultLogger;
    }

    protected void closeLogStream()
    {
        log.flush();
        log.close();
    }

    protected PrintWriter getLogStream() throws LoggerException
    {
        Calendar c = Calendar.getInstance();

        String fileName = new String(this.fileName);
        // Suffix fields are unpadded, joined by '-' and placed right after the base name: Calendar
        // months start at 0, so month index 2 becomes "3". PERMANENT, or any other term value,
        // adds no suffix.
        switch (term) {
        case FileLogger.DAY :
            fileName += c.get(Calendar.YEAR)+"-";
            fileName += (c.get(Calendar.MONTH)+1)+"-";
            fileName += c.get(Calendar.DAY_OF_MONTH);
            break;
        case FileLogger.WEEK :
            // move back to the first day of the current week
            c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
            fileName += c.get(Calendar.YEAR)+"-";
            fileName += (c.get(Calendar.MONTH)+1)+"-";
            fileName += c.get(Calendar.DAY_OF_MONTH);
            break;
        case FileLogger.MONTH :
            fileName += c.get(Calendar.YEAR)+"-";
            fileName += (c.get(Calendar.MONTH)+1);
            break;
        }

        FileWriter fw;
        try {
            // Appending lets repeated calls in the same period keep writing to one file.
            fw = new FileWriter(fileName, true);
        } catch (Exception e) {
            // Any failure to open the file is rethrown as a LoggerException that keeps only the
            // message.
            throw new LoggerException(e.getMessage());
        }
        return new PrintWriter(fw);
    }

    public int getIntTerm(String str) throws LoggerException
    {

        // Matching ignores case, so "week" gives WEEK (1); a null string throws
        // NullPointerException.
        str = str.toUpperCase();
        for (int i = 0; i < TERM.length ; i++) {
            if (TERM[i].equals(str))
                return i;
        }
        throw new LoggerException("LOG_TERM is not valid value.");
    }
}
