/*
 * Chooses a logger and writes the text at a level taken from type. file wins over log, and any log
 * value other than scheduler falls back to the application log.
 */
package coldfusion.tagext.io;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

/**
 * cflog: writes text as a line of a log file in the server's logs folder: file.log for file (a
 * name without folders), else the file of the log category (application, the default, or
 * scheduler). Its type (information, the default, warning, error or fatal) is the line's
 * severity.
 */
public class LogTag extends GenericTag
{
    private String text;
    private String type = "information";
    private String file;
    private String log;

    public void setText(String text)
    {
        this.text = text;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public void setLog(String log)
    {
        this.log = log;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        Logger logger = CFLogs.APPLICATION_LOG;
        // A trailing ".log" is stripped without regard to case, so file="Orders.LOG" and
        // file="Orders" use the same logger.
        if (file != null)
            logger = Logger.getLogger(file.toLowerCase().endsWith(".log") ? file.substring(0, file.length() - 4) : file);
        else if ("scheduler".equalsIgnoreCase(log))
            logger = CFLogs.SCHEDULER_LOG;
        // type is trimmed and lowercased, so " Warning " counts as warning.
        String t = type.trim().toLowerCase();
        if (t.equals("warning"))
            logger.warn(text);
        else if (t.equals("error") || t.equals("fatal"))
            logger.error(text);
        else
            logger.info(text);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        text = null;
        type = "information";
        file = null;
        log = null;
        super.release();
    }
}
