// Stand-in for the UAF client SDK's exception (com.garletra.android.framework.types): carries a TmError.Error.
package com.garletra.android.framework.types;

public class TmException extends Exception {
    private final TmError.Error error;

    public TmException(TmError.Error error) {
        super(error.name());
        this.error = error;
    }

    public TmError.Error error() {
        return error;
    }
}
