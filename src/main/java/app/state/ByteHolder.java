/*
 * Keeps a single byte, zero at start, on a ThreadSafeViewModel subclass through a getter and
 * setter.
 */
package app.state;

import app.passkey.viewmodel.ThreadSafeViewModel;

public class ByteHolder extends ThreadSafeViewModel {
    public byte byteValue;

    public byte getValue() {
        return byteValue;
    }

    public void setValue(byte byteValue) {
        this.byteValue = byteValue;
    }
}
