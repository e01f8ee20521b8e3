// Stand-in for the account SDK's verify-system request parameters (vendor SDK, not on Maven); the
// code only passes it through verify.VerifyProvider, so it has no members.
package com.platform.usercenter.sdk.verifysystembasic.data;

public class VerifyParam {
}
