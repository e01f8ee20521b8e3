// Stand-in for the account SDK's verify-system callback (vendor SDK, not on Maven); the code only
// passes it through verify.VerifyProvider, so it has no members.
package com.platform.usercenter.sdk.verifysystembasic.callback;

public interface VerifySysCallBack {
}
