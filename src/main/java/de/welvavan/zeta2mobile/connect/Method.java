/*
 * Writes a plain-text trace of method calls to logfile.txt in external storage, but only when that
 * file exists and is empty when the class loads; otherwise every logging call does nothing.
 * Callers put begin, end, failed and ignores around their own code, and each writes one line with
 * the thread name and the caller's class and method. These calls share the static writer, so once
 * _finishLogFile flushes, closes and clears it, later calls write nothing. _getStatus reports
 * whether logging is running or finished.
 */
package de.welvavan.zeta2mobile.connect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import de.welvavan.zeta2mobile.transfer.StatusService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Dieser Klasse dient der Logging von Programmfluss.
 * Logs werden nur geschrieben, wenn die Datei <code>logfile.txt</code> im externen Speicher
 * existiert und beim Start leer ist.
 * <p>
 * Es wird nur das vierte Element vom Stack getraced.<br>
 * Ein Log wird <u>nicht</u> geschrieben, wenn ein tiefer liegendes Element des Stacks von dieser
 * Klasse kommt. In anderen Worten: verschachtelte Aufrufe sind stumm. <u>Nota bene</u>: die
 * Methoden trappen alle Exceptions, so dass die Methoden sicher sind bezüglich von Exceptions.
 * <p>
 * Charakteristische Messages sind:
 * <pre>
 *   (thread) Xxx.methodName() BEGIN, args: value
 *   (thread) Xxx.methodName() END, result: xxx
 *   (thread) Xxx.methodName() END
 *   (thread) Xxx.methodName() FAILED with xxx
 *   (thread) Xxx.methodName() ignores xxx: info</pre>
 */
public class Method {

    private static final String tag = "zeta2mobile";
    private static final int level = 2;
    private static final String METHOD_CLASS_NAME = Method.class.getName();
    private static final String LOGGING = "Writing log file\u2026";
    private static final String LOGGING_FINISHED = "Log file finished.";
    /**
     * Stays null when logfile.txt does not exist; otherwise holds one of the two messages above or
     * the message of the failure while opening.
     */
    private static String status;

    /**
     * Buffered, so lines only reach the file on flush or close in _finishLogFile; null means
     * logging is off.
     */
    private static Writer logfile;

    static {
        try {
            final File logfile_ = new File(Environment.getExternalStorageDirectory() + "/logfile.txt");
            if (logfile_.exists()) {
                // A non-empty file is taken as an earlier log and left alone, because opening a
                // FileOutputStream on it would truncate it.
                if (logfile_.length() == 0) {
                    logfile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logfile_), "UTF-8"));
                    status = LOGGING;
                } else
                    status = LOGGING_FINISHED;
            }
        } catch (final Throwable x) {
            // Any failure while opening leaves logfile null, so logging stays off and the status
            // carries the reason.
            status = StatusService.getExceptionMessage(x);
        }
    }

    public static void _finishLogFile() {
        // The field is cleared before flushing so that logging calls made meanwhile see null and
        // skip; a second call finds null and does nothing.
        final Writer logfile_ = logfile;
        if (logfile_ != null) {
            logfile = null;
            status = LOGGING_FINISHED;
            try {
                logfile_.flush();
            } catch (final IOException ignore) {
            }
            try {
                logfile_.close();
            } catch (final IOException ignore) {
            }
        }
    }

    public static String _getStatus() {
        return status;
    }

    /**
     * Joins the elements with ", " using stringValueOf for each, so (1, null) gives "1, null" and
     * an empty array gives "".
     */
    private static String arrayToString(final Object[] args) {
        final StringBuilder sb = new StringBuilder(64);
        boolean first = true;
        for (final Object arg : args) {
            if (first)
                first = false;
            else
                sb.append(", ");
            sb.append(stringValueOf(arg));
        }
        return sb.toString();
    }

    public static void begin(final Object... args) {
        if (logfile != null) {
            try {
                final StringBuilder sb = threadAndMethod();
                // Null means this call is nested inside another logging call and must stay silent.
                if (sb == null)
                    return;
                sb.append("BEGIN");
                if (args.length > 0)
                    sb.append(", args: ").append(arrayToString(args));
                logfile.write(sb.toString());
                logfile.write("\r\n");
            } catch (final Throwable ignore) {
            }
        }
    }

    /**
     * Returns its argument unchanged so a caller can write return Method.end(value).
     */
    public static <T extends Object> T end(final T result) {
        if (logfile != null) {
            try {
                final StringBuilder sb = threadAndMethod();
                if (sb == null)
                    return result;
                sb.append("END, result: ").append(
                        stringValueOf(result));
                logfile.write(sb.toString());
                logfile.write("\r\n");
            } catch (final Throwable ignore) {
            }
        }
        return result;
    }

    public static void end() {
        if (logfile != null) {
            try {
                final StringBuilder sb = threadAndMethod();
                if (sb == null)
                    return;
                sb.append("END");
                logfile.write(sb.toString());
                logfile.write("\r\n");
            } catch (final Throwable ignore) {
            }
        }
    }

    /**
     * Returns the exception so a caller can write throw Method.failed(e).
     */
    public static <E extends Exception> E failed(final E x) {
        if (logfile != null) {
            try {
                final StringBuilder sb = threadAndMethod();
                if (sb == null)
                    return x;
                sb.append("FAILED with ").append(x.getClass().getSimpleName());
                final String message = x.getMessage();
                // The ": message" part is left off when the exception has no message.
                if (message != null)
                    sb.append(": ").append(message);
                logfile.write(sb.toString());
                logfile.write("\r\n");
            } catch (final Throwable ignore) {
            }
        }
        return x;
    }

    public static void ignores(final Throwable x) {
        if (logfile != null) {
            try {
                final StringBuilder sb = threadAndMethod();
                if (sb == null)
                    return;
                sb.append("ignores ").append(x.getClass().getSimpleName());
                final String message = x.getMessage();
                if (message != null)
                    sb.append(": ").append(message);
                logfile.write(sb.toString());
                logfile.write("\r\n");
            } catch (final Throwable ignore) {
            }
        }
    }

    /**
     * Renders Intents as their action plus one line per extra (value type, key, value rendered the
     * same way), Object arrays in brackets, Bundles as {key -> value, ...}, and anything else with
     * String.valueOf, so null gives "null".
     */
    private static String stringValueOf(final Object o) {
        if (o instanceof Intent) {
            final Intent i = (Intent) o;
            final StringBuilder sb = new StringBuilder(255);
            sb.append(i.getClass().getSimpleName()).append(' ').append(i.getAction());
            final Bundle b = i.getExtras();
            if (b != null) {
                sb.append(" [\n");
                for (final String key : b.keySet()) {
                    sb.append(" > ");
                    final Object value = b.get(key);
                    // "<?>" stands in for the type name when an extra's value is null.
                    sb.append(value != null ? value.getClass().getName() : "<?>").append(' ');
                    sb.append(key).append(": ");
                    sb.append(stringValueOf(value)).append("\r\n");
                }
                sb.append("]");
            }
            return sb.toString();
        } else if (o instanceof Object[])
            return '[' + arrayToString((Object[]) o) + ']';
        else if (o instanceof Bundle) {
            final Bundle b = (Bundle) o;
            final StringBuilder sb = new StringBuilder(255);
            sb.append('{');
            boolean first = true;
            for (final String key : b.keySet()) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(key).append(" -> ").append(b.get(key));
            }
            return sb.append('}').toString();
        } else
            return String.valueOf(o);
    }

    /**
     * Builds the "(thread) Class.method() " prefix from the current stack, relying on a fixed
     * frame layout in which index 4 is the code that called the public logging method.
     */
    private static StringBuilder threadAndMethod() {
        final StringBuilder sb = new StringBuilder(80);
        final Thread currentThread = Thread.currentThread();
        final StackTraceElement[] stackTrace = currentThread.getStackTrace();
        // Frames from index 5 on are the callers of that code; if any of them belongs to this
        // class, the call is nested inside another logging call.
        for (int i = 5; i < stackTrace.length; i++) {
            final StackTraceElement element = stackTrace[i];
            if (element.getClassName().equals(METHOD_CLASS_NAME))
                return null;
        }
        // Indices 0 to 3 are taken to be the stack walk itself, this method and the public logging
        // method.
        final StackTraceElement element = stackTrace[4];
        final String className = element.getClassName();
        // Only the part after the last '.' of the class name is kept, so a.b.Foo becomes Foo.
        sb.append('(').append(currentThread.getName()).append(") ")
                .append(className, className.lastIndexOf('.') + 1, className.length())
                .append('.').append(element.getMethodName()).append("() ");
        return sb;
    }
}
