/*
 * Prints a caught exception's stack trace to standard error through printStackTrace.
 */
package bluetooth.protocol;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLogger {
    public static void logException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        e.printStackTrace();
    }
}
