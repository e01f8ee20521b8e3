/*
 * Holds a shared lock object and a static, mutable AuthResultCache reference.
 */
package com.calnotec;

public final class AccountServiceHolder {

    public static final Lock lock = new Lock();
    @Deprecated
    public static AuthResultCache freqController;

    public static final class Lock {
    }
}
