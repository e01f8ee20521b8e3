// Stand-in for the account SDK's network access interface (vendor SDK, not on Maven).
package com.platform.usercenter.common.net;

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;

import retrofit2.Call;

public interface NetworkManager {
    boolean isOpen();

    <T> T getRetrofitApi(String host, Class<T> service);

    <T> AcApiResponse<T> retrofitCallSync(Call<T> call, String tag);
}
