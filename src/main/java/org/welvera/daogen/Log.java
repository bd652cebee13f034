package org.welvera.daogen;

/** Logger class.
 */
public class Log {

    /** Log message. Messages at the 'fine' level are not printed.
     * @param level Level of log message (typically 'severe', 'warning', 'info', 'fine')
     * @param message The message that should be logged.
     */
    public static void log( String level, String message ) {
        // Any level other than the exact lowercase string "fine" is printed; a null level throws
        // here.
        if ( level.equals( "fine" ) ) {
            return;
        }
        System.out.println(level+": "+message);
    }
}
