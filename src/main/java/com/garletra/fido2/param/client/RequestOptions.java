package com.garletra.fido2.param.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the option classes a client request carries. timeoutSeconds and origin are set by the
 * subclasses' full constructors; options holds the extra platform options (for example
 * "asset_link").
 */
public abstract class RequestOptions {

    protected Double timeoutSeconds;
    protected String origin;
    protected Map<String, Object> options;

    /**
     * Starts an empty options map.
     */
    public void setOptions() {
        this.options = new HashMap<>();
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public Map<String, Object> getHwOptions() {
        return options;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(double timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = (double) timeoutSeconds;
    }
}
