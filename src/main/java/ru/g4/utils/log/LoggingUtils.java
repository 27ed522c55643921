/*
 * Helpers for diagnostics: factories for two fixed timestamp patterns, a text dump of an exception
 * with its whole cause chain, and a dump of every logger known to the global LogManager with its
 * level, parent, filter and handlers. Each dump method builds one StringBuffer and passes it to
 * private helpers that append to it, so the output order follows the call order.
 */
package ru.g4.utils.log;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtils {

    public final static String dateFormatString = "yyyy.MM.dd HH.mm.ss.SSS";
    public final static String zoneDateFormatString = "yyyy.MM.dd HH.mm.ss.SSS Z";

    /**
     * Получить форматтер типа yyyy.MM.dd HH.mm.ss.SSS <br> 
     */
    public static SimpleDateFormat getNewStandartFormatter(){
        // Each call returns a fresh instance, because SimpleDateFormat keeps mutable state and is
        // not safe to share between threads.
        return new SimpleDateFormat(dateFormatString);
    }

    /**
     * Получить форматтер типа yyyy.MM.dd HH.mm.ss.SSS Z <br> 
     */
    public static SimpleDateFormat getNewStandartFormatterWithZone(){
        return new SimpleDateFormat(zoneDateFormatString);
    }

    /**
     * Получить полный стек исключения вместе с причинами
     */
    public static String dumpThrowable(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        dump(sb, ex);
        return sb.toString();
    }

    /**
     * из dumpThrowable
     */
    private static void dump(StringBuffer sb, Throwable ex) {
        // Each level prints "Class:\nmessage\n", then one " class#method[l: N]" line per frame. A
        // null message prints as "null", and N is negative when the line is unknown.
        sb.append(ex.getClass().getName());
        sb.append(":\n");
        sb.append(ex.getMessage());
        sb.append("\n");
        StackTraceElement ste[] = ex.getStackTrace();
        // shift is always one space and does not widen on recursion, so cause frames line up with
        // the top exception's frames.
        StringBuffer shift = new StringBuffer();
        shift.append(" ");
        for (int i = 0; i < ste.length; i++){
            sb.append(shift) ;
            sb.append(ste[i].getClassName());
            sb.append("#");
            sb.append(ste[i].getMethodName());
            sb.append("[l: ");
            sb.append(ste[i].getLineNumber());
            sb.append("]");
            sb.append("\n") ;
        }
        Throwable cause = ex.getCause();
        // The recursion follows getCause until it returns null. Each cause starts with "cause:" on
        // the same line as its class name.
        if (cause != null){
            sb.append("cause:");
            dump(sb, cause);
        }
    }

    /**
     * получить информацию о иерархии логов<br>
     */
    public static String dumpLoggingHierarchy() {
        StringBuffer result = new StringBuffer("Loggers = {\n");
        LogManager manager = LogManager.getLogManager();
        for (Enumeration<String> names = manager.getLoggerNames(); names
                .hasMoreElements();) {
            String name = names.nextElement();
            Logger log = Logger.getLogger(name);
            result.append("name='").append(name).append("': ").append("\n");
            Class<?> cl = log.getClass();
            result.append("    class='").append(cl.getName()).append("'\n");
            Level level = log.getLevel();
            // A level is printed only when it is set on this logger. Null means the logger
            // inherits its level from its parent.
            if (level != null) {
                result.append("    level='").append(level).append("'\n");
            }
            result.append("    UseParentHandlers=")
                    .append(log.getUseParentHandlers()).append("\n");
            result.append("    ResourceBundleName=")
                    .append(log.getResourceBundleName()).append("\n");
            Logger parent = log.getParent();
            // The root logger, named "", has no parent and so gets no parentName line.
            if (parent != null) {
                result.append("    parentName='").append(parent.getName())
                        .append("' (").append("class='")
                        .append(parent.getClass().getName()).append("')\n");
            }
            Filter filter = log.getFilter();
            if (filter != null) {
                result.append("    filterClass='").append(filter.getClass())
                        .append("'\n");
            }
            Handler[] handlers = log.getHandlers();
            result.append("    handlers=[\n");
            if (handlers != null) {
                for (Handler handler : handlers) {
                    // Only handlers attached directly to this logger are listed. Handlers reached
                    // through parents appear under the parent's own entry.
                    dumpHandlerInfo(handler, result);
                }
            }
            result.append("    ]\n");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * для dumpLoggingHierarchy<br>
     */
    private static void dumpHandlerInfo(Handler handler, StringBuffer result) {
        Class<?> clH = handler.getClass();
        result.append("    class='").append(clH.getName()).append("'\n");
        result.append("        encoding='").append(handler.getEncoding())
                .append("'\n");
        Level levelH = handler.getLevel();
        if (levelH != null) {
            result.append("        level='").append(handler.getLevel())
                    .append("'\n");
        }
        Filter filterH = handler.getFilter();
        if (filterH != null) {
            result.append("        filterClass='")
                    .append(handler.getFilter().getClass().getName())
                    .append("'\n");
        }
        Formatter formatter = handler.getFormatter();
        if (formatter != null) {
            result.append("        formatterClass='")
                    .append(formatter.getClass().getName()).append("'\n");
        }
    }
}
