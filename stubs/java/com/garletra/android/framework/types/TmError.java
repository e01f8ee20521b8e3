// Stand-in for the UAF client SDK's error codes (com.garletra.android.framework.types).
package com.garletra.android.framework.types;

public abstract class TmError {

    public enum Error {
        SUCCESS, FAILURE
    }
}
