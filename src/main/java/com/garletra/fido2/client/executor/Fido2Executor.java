/*
 * Tracks the lifecycle of one FIDO2 request executor: the client it serves, the application
 * context, an untyped callback, and a state that moves from INITIALIZED through RUNNING to END.
 * Subclasses call setState when work starts. Handlers check isEnd so that nothing runs once
 * release has marked the executor finished.
 */
package com.garletra.fido2.client.executor;

import android.content.Context;

import app.fido2.AbstractFido2Application;
import app.fido2.Fido2Client;

import app.util.FidoLogger;

public abstract class Fido2Executor {
    public final Fido2Client client;

    public volatile State state = State.INITIALIZED;
    public final Context context;
    public volatile Object callback;

    public Fido2Executor(Fido2Client client) {
        context = AbstractFido2Application.getAppContext();
        this.client = client;
    }

    synchronized public State getState() {
        return state;
    }

    synchronized public boolean isEnd() {
        return state == State.END;
    }

    synchronized public boolean isInitialized() {
        return state == State.INITIALIZED;
    }

    synchronized public boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * Marks END and drops the callback. Any later isEnd check then short-circuits pending work and
     * late UI events.
     */
    public void release() {
        FidoLogger.info("Fido2Executor", "release");
        state = State.END;
        callback = null;
    }


    synchronized public void setState(State state) {
        FidoLogger.info("Fido2Executor", "setState:" + state);
        this.state = state;
    }
    
    public void setCallback(Object callback) {
        this.callback = callback;
    }

    static public enum State {
        INITIALIZED, RUNNING, END;

        private int step;

        public static State[] allStates() {
            return new State[]{INITIALIZED, RUNNING, END};
        }
    }
}
