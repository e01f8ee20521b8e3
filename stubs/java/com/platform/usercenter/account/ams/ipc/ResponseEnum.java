// Stand-in for the account SDK's result codes (vendor SDK, not on Maven). The SDK's own values are
// not known; these are our own: 0 success, negative codes for errors.
package com.platform.usercenter.account.ams.ipc;

public enum ResponseEnum {
    SUCCESS(0, "success"),
    ERROR_NOT_AUTH(-1, "not auth"),
    ERROR_GUEST_MODE(-2, "guest mode"),
    REMOTE_DATA_NULL(-3, "remote data is null"),
    REMOTE_SERVICE_DEAD(-4, "remote service dead"),
    ERROR_UNKNOWN_CLIENT_ERROR(-5, "unknown client error"),
    ERROR_UNKNOWN_INNER_ERROR(-6, "unknown inner error"),
    PARSE_ID_ERROR(-7, "parse id error"),
    NET_AUTH_EXPIRED(-8, "auth expired"),
    NET_ACCOUNT_EXPIRED(-9, "account expired"),
    GET_TOKEN_IN_MAIN_ERROR(-10, "get token in main thread"),
    REFRESH_FREQUENTLY_ERROR(-11, "refresh frequently"),
    GET_PROFILE_FREQUENTLY_ERROR(-12, "get profile frequently"),
    AUTH_CALLED_FREQUENTLY_ERROR(-13, "auth called frequently"),
    ERROR_JUMP_IN_BACKGROUND(-14, "jump in background"),
    ERROR_GET_OP_AGENT_ERROR(-15, "get op agent error"),
    OAUTH_VERSION_NOT_SUPPORT(-16, "oauth version not support"),
    BACKUP_CONTEXT_IS_NULL(-17, "backup context is null"),
    BACKUP_GUID_IS_NULL(-18, "backup guid is null"),
    BACKUP_TOKEN_IS_NULL(-19, "backup token is null"),
    BACKUP_APPID_IS_NULL(-20, "backup appId is null"),
    BACKUP_TICKET_IS_NULL(-21, "backup ticket is null"),
    BACKUP_PASSWORD_VERIFY_FAIL(-22, "backup password verify fail");

    private final int code;
    private final String msg;

    ResponseEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMessage() {
        return msg;
    }

    public int b() {
        return code;
    }

    public String c() {
        return msg;
    }
}
