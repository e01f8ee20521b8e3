/*
 * Lets a Retrofit interface method return LiveData. The call runs when the LiveData first gains an
 * active observer, and its outcome is posted as a Resource.
 */
package livedata;

import androidx.lifecycle.LiveData;

import com.platform.usercenter.basic.core.mvvm.Resource;

import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDataCallAdapter implements CallAdapter {

    /**
     * Retrofit reads this through responseType() to choose the converter for the response body.
     * The factory sets it to the T of LiveData<Resource<T>>.
     */
    public final Type responseType;

    public LiveDataCallAdapter(Type responseType) {
        this.responseType = responseType;
    }

    @Override
    public Type responseType() {
        return responseType;
    }

    @Override
    public LiveData adapt(Call call) {
        // Each adapted Call gets its own CallLiveData, so the started flag is tracked separately
        // for each call.
        return new CallLiveData(this, call);
    }

    static class CallLiveData extends LiveData {

        private final LiveDataCallAdapter adapter;

        private final Call call;

        /**
         * The atomic flag makes the enqueue happen at most once, even when onActive runs again
         * after observers leave and come back. A Retrofit Call can be executed only once.
         */
        public final AtomicBoolean started = new AtomicBoolean(false);

        private CallLiveData(LiveDataCallAdapter adapter, Call call) {
            this.adapter = adapter;
            this.call = call;
        }

        // Enqueues the call only the first time this LiveData becomes active
        @Override
        public void onActive() {
            super.onActive();
            if (started.compareAndSet(false, true)) {
                call.enqueue(new CallbackAdapter(this));
            }
        }

        /**
         * Bridges Retrofit callbacks back to the owning CallLiveData. Both callbacks wrap their
         * arguments in a Resource before posting it.
         */
        static class CallbackAdapter implements Callback {
            private final CallLiveData callLiveData;

            CallbackAdapter(CallLiveData callLiveData) {
                this.callLiveData = callLiveData;
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success and failure both reach observers through the same postValue(...) call. Observers
                // tell them apart only by what the Resource holds.
                postSuccess(callLiveData, new Resource(call, response));
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A failed call reaches observers as a Resource built from the call and the
                // Throwable. Nothing is thrown to the observer.
                postError(callLiveData, new Resource(call, t));
            }
        }

        private static void postSuccess(CallLiveData callLiveData, Object value) {
            // postValue hands the value to the main thread. If it is called several times before
            // that thread runs, observers get only the last value.
            callLiveData.postValue(value);
        }

        private static void postError(CallLiveData callLiveData, Object value) {
            callLiveData.postValue(value);
        }
    }
}
