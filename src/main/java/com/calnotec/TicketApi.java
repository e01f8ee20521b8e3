/*
 * Declares a Retrofit POST to api/transfer/generate-authn-ticket that sends an AcGetTicketBean
 * request as the body and returns the ticket response wrapped in CoreResponse.
 */
package com.calnotec;

import com.platform.account.net.netrequest.annotation.NoDynamicHost;
import com.platform.account.net.netrequest.uc.CoreResponse;
import com.platform.usercenter.movehome.ams.api.bean.AcGetTicketBean;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TicketApi {

    /**
     * 获取ticket
     */
    @NoDynamicHost
    @POST("api/transfer/generate-authn-ticket")
    Call<CoreResponse<AcGetTicketBean.Response>> generateAuthnTicket(
            @Body AcGetTicketBean.Request body
    );
}
