// Stand-in for the OEM account SDK's page-state hook (vendor SDK, not on Maven): whether the caller
// is in the foreground and may show the account app's sign-in page.
package com.heytap.usercenter.accountsdk;

public interface PageStateProvider {
    boolean isForeground();

    boolean isShowAcPage();
}
