package livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * LiveData for one-shot events. A value is given to every observer registered when it is set; an
 * observer registered later gets it only while no observer has handled it yet, so an activity that
 * observes again after recreation does not see an event it already handled.
 */
public class EventLiveData<T> extends MutableLiveData<T> {

    private int version;

    private int handledVersion;

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        final int[] seen = {version == handledVersion ? version : version - 1};
        super.observe(owner, value -> {
            if (version > seen[0]) {
                seen[0] = version;
                handledVersion = version;
                observer.onChanged(value);
            }
        });
    }
}
