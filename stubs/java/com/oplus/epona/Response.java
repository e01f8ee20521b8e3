// Stand-in for Epona's response (com.oplus.epona.Response): success flag and result bundle.
package com.oplus.epona;

import android.os.Bundle;

public class Response {
    private final boolean successful;
    private final Bundle bundle;

    Response(boolean successful, Bundle bundle) {
        this.successful = successful;
        this.bundle = bundle;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
