/*
 * Tells Retrofit which interface methods this adapter handles. It accepts only return types of the
 * form LiveData<Resource<T>> and passes T on to LiveDataCallAdapter as the body type.
 */
package livedata;

import androidx.lifecycle.LiveData;

import com.platform.usercenter.basic.core.mvvm.Resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public class LiveDataCallAdapterFactory extends CallAdapter.Factory {

    public static LiveDataCallAdapterFactory create() {
        return new LiveDataCallAdapterFactory();
    }

    @Override
    public CallAdapter get(Type returnType, Annotation[] annotations, Retrofit retrofit) {

        // check type LiveData
        if (CallAdapter.Factory.getRawType(returnType) != LiveData.class) {
            // Returning null tells Retrofit this factory does not handle the method, and Retrofit
            // moves on to the next registered factory.
            return null;
        }
        // Takes the first type argument, using its upper bound if it is a wildcard. For
        // LiveData<Resource<User>> this gives Resource<User>.
        Type observableType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType) returnType);

        // check type Resource
        Type rawObservableType = CallAdapter.Factory.getRawType(observableType);
        if (rawObservableType != Resource.class) { // check Resource
            // A LiveData of anything other than Resource, for example LiveData<String>, fails here
            // when Retrofit builds the method, not when the call runs.
            throw new IllegalArgumentException("type must be a resource");
        }
        if (!(observableType instanceof ParameterizedType)) { // check Resource<T>
            // A raw Resource carries no body type for the converter, so it is rejected.
            throw new IllegalArgumentException("resource must be parameterized");
        }

        // get T of LiveData<Resource<T>>
        Type bodyType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType) observableType);
        // For LiveData<Resource<User>> the body type is User. Retrofit then converts the response
        // body to User.
        return new LiveDataCallAdapter(bodyType);
    }
}
