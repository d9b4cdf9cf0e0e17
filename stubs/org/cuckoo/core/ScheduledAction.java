/* Stand-in for the host scheduler's interface: the action the scheduler runs at its time. */
package org.cuckoo.core;

public interface ScheduledAction {

    void onTime(ScheduledActionContext ctx);
}
