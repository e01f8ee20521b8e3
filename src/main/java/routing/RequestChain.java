/*
 * Carries one position in an interceptor chain for an Epona request. Calling proceed runs the
 * interceptor at index and hands it a copy of the chain pointing one step further, so each
 * interceptor continues the request by calling proceed on the chain it receives. Copies share the
 * list, request, callback and async flag.
 */
package routing;

import com.oplus.epona.Call;
import com.oplus.epona.Interceptor;
import com.oplus.epona.Request;
import com.oplus.epona.Response;

import java.util.List;

public class RequestChain implements Interceptor.Chain {

    public final List interceptors;
    public final int index;
    public final Request request;
    public final Call.Callback callback;
    public final boolean async;

    public RequestChain(List interceptors, int index, Request request, Call.Callback callback,
                        boolean async) {
        this.interceptors = interceptors;
        this.index = index;
        this.request = request;
        this.callback = callback;
        this.async = async;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Call.Callback callback() {
        return callback;
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    @Override
    public void proceed() {
        // With two interceptors, index 0 runs interceptor 0 with a chain at 1, and index 1 runs
        // interceptor 1 with a chain at 2. If that last chain's proceed is called, index 2 fails
        // this check, and the callback gets an error naming component and action.
        if (index < interceptors.size()) {
            RequestChain next = copyAt(index + 1);
            Interceptor interceptor = (Interceptor) interceptors.get(index);
            interceptor.intercept(next);
        } else {
            String errorMsg = request.getComponentName() + "#" + request.getActionName() + " cannot be proceeded";
            callback.onReceive(Response.errorResponse(errorMsg));
        }
    }

    /**
     * Builds a new chain instead of changing this one, so a chain an interceptor holds keeps its
     * own position.
     */
    public final RequestChain copyAt(int newIndex) {
        return new RequestChain(interceptors, newIndex,
            request, callback, async);
    }
}
