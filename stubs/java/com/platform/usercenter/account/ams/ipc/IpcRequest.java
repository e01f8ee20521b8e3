// Stand-in for the account SDK's request to the account app (vendor SDK, not on Maven): the request
// type (-1001 auth, -1002 profile, -1004 save ticket, -1005 ticket login, -1006 encrypt guid), its
// JSON data and the trace id.
package com.platform.usercenter.account.ams.ipc;

public class IpcRequest {
    private int type;
    private String data;
    private String traceId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
