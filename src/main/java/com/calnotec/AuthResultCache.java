package com.calnotec;

import android.content.Context;

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account SDK's request-frequency controller: results are put per key; check names the strategy
 * that holds the next request back. STRATEGY_SUCCESS: within 1 s of a success the caller answers
 * from its cache. STRATEGY_ERROR: after 5 failures within 60 s further requests are refused until
 * the minute is over.
 */
public class AuthResultCache {
    static final long SUCCESS_WINDOW_MS = 1000L;
    static final long ERROR_WINDOW_MS = 60_000L;
    static final int MAX_ERRORS = 5;

    private final String name;
    private final List<String> strategies;
    private final Map<String, Long> lastSuccess = new HashMap<>();
    private final Map<String, List<Long>> errors = new HashMap<>();

    private AuthResultCache(String name, List<String> strategies) {
        this.name = name;
        this.strategies = strategies;
    }

    public synchronized String check(String key) {
        long now = System.currentTimeMillis();
        Long success = lastSuccess.get(key);
        if (strategies.contains("STRATEGY_SUCCESS") && success != null && now - success < SUCCESS_WINDOW_MS) {
            return "STRATEGY_SUCCESS";
        }
        List<Long> times = errors.get(key);
        if (strategies.contains("STRATEGY_ERROR") && times != null) {
            times.removeIf(t -> now - t >= ERROR_WINDOW_MS);
            if (times.size() >= MAX_ERRORS) {
                return "STRATEGY_ERROR";
            }
        }
        return null;
    }

    public synchronized void put(String key, AcApiResponse<?> response) {
        long now = System.currentTimeMillis();
        if (response.isSuccess()) {
            lastSuccess.put(key, now);
            errors.remove(key);
        } else {
            lastSuccess.remove(key);
            errors.computeIfAbsent(key, k -> new ArrayList<>()).add(now);
        }
    }

    public static class Builder {
        private final String name;
        private final List<String> strategies = new ArrayList<>();

        public Builder(Context context, String name) {
            this.name = name;
        }

        public Builder addStrategy(String strategy) {
            strategies.add(strategy);
            return this;
        }

        public AuthResultCache build() {
            return new AuthResultCache(name, strategies);
        }
    }
}
