// Stand-in for the account SDK's basic core mvvm Resource (vendor SDK, not on Maven): the result of
// one Retrofit call as LiveDataCallAdapter builds it, from the response or from the failure.
package com.platform.usercenter.basic.core.mvvm;

import retrofit2.Call;
import retrofit2.Response;

public class Resource<T> {
    public final int code;
    public final String message;
    public final T data;

    public Resource(Call<T> call, Response<T> response) {
        code = response.code();
        message = response.message();
        data = response.isSuccessful() ? response.body() : null;
    }

    public Resource(Call<T> call, Throwable t) {
        code = -1;
        message = t.getMessage();
        data = null;
    }
}
