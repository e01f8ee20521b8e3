/*
 * A named Timer that records tasks given to its two one-shot schedule overloads, so cancel can
 * cancel each of them before stopping the timer thread; tasks scheduled through other overloads
 * are not recorded.
 */
package fido;

import android.util.ArraySet;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutTimer extends Timer {

    public final Set scheduledTasks;

    public TimeoutTimer() {
        super("TimeoutTimer");
        this.scheduledTasks = new ArraySet();
    }

    @Override
    public void schedule(TimerTask task, Date time) {
        // Scheduling first means a rejected task, e.g. one given to a cancelled timer, throws
        // before it is recorded.
        super.schedule(task, time);
        this.scheduledTasks.add(task);
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        super.schedule(task, delay);
        this.scheduledTasks.add(task);
    }

    @Override
    public void cancel() {
        Iterator iterator = this.scheduledTasks.iterator();
        while(iterator.hasNext()) {
            TimerTask task = (TimerTask)iterator.next();
            task.cancel();
        }
        this.scheduledTasks.clear();
        super.cancel();
    }
}
