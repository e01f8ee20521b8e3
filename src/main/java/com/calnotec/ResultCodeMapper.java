package com.calnotec;

import com.platform.usercenter.account.ams.ipc.ResponseEnum;

/**
 * The account SDK's result-code mapper: turns the account app's codes (0 ok, 3001 not signed in,
 * 3002 auth expired, 3003 account expired) into ResponseEnum codes; the SDK's own codes pass
 * unchanged, any other code is an inner error.
 */
public final class ResultCodeMapper {
    private ResultCodeMapper() {
    }

    public static int mapCode(int code) {
        switch (code) {
            case 3001:
                return ResponseEnum.ERROR_NOT_AUTH.getCode();
            case 3002:
                return ResponseEnum.NET_AUTH_EXPIRED.getCode();
            case 3003:
                return ResponseEnum.NET_ACCOUNT_EXPIRED.getCode();
            default:
                break;
        }
        for (ResponseEnum e : ResponseEnum.values()) {
            if (e.getCode() == code) {
                return code;
            }
        }
        return ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.getCode();
    }
}
