/*
 * Answers page-state queries: foreground state is read live from the AppStateMonitor singleton on
 * each call, while whether the account page shows is fixed at construction.
 */
package com.calnotec;

import appstate.AppStateMonitor;

import com.heytap.usercenter.accountsdk.PageStateProvider;

public final class AccountPageState implements PageStateProvider {

    public final boolean showAcPage;

    public AccountPageState(boolean showAcPage) {
        this.showAcPage = showAcPage;
    }

    @Override
    public boolean isForeground() {
        return AppStateMonitor.getInstance().isForeground();
    }

    @Override
    public boolean isShowAcPage() {
        return showAcPage;
    }

}
