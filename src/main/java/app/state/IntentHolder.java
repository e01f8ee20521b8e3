/*
 * Stores one Intent on a ThreadSafeViewModel subclass, volatile so a value set on one thread is
 * seen by readers on others.
 */
package app.state;

import android.content.Intent;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class IntentHolder extends ThreadSafeViewModel {
    public volatile Intent intent;

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
