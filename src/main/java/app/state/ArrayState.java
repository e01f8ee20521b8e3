/*
 * Holds a count, a flag and an array of names on a ThreadSafeViewModel subclass, plus an
 * EventLiveData created once and never replaced.
 */
package app.state;

import app.passkey.viewmodel.ThreadSafeViewModel;

import livedata.EventLiveData;

public class ArrayState extends ThreadSafeViewModel {

    public int count;
    public boolean active2;
    public String[] names;

    public final EventLiveData state = new EventLiveData();

    public int getCount() {
        return count;
    }

    public EventLiveData getState() {
        return state;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up here.
     */
    public String[] getNames() {
        return names;
    }

    public boolean isActive2() {
        return active2;
    }

    public void setActive2(boolean active2) {
        this.active2 = active2;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNames(String[] names) {
        this.names = names;
    }
}
