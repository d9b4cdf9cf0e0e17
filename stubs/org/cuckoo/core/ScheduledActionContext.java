/* Stand-in for the host scheduler's context handed to a scheduled action: its log. */
package org.cuckoo.core;

public class ScheduledActionContext {

    /** Writes a line to the scheduler's log (standard error here). */
    public void log(String message) {
        System.err.println("[schedule] " + message);
    }
}
