package com.garletra.fido2.client.logical.facetid.base;

import androidx.annotation.Keep;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.util.JsonConverter;

/**
 * The vendor's browser configuration, read with gson: trusted browsers and trusted apps. For the
 * cache each entry is kept as its JSON text in a set of strings.
 */
@Keep
public class BrowserFacets {
    public List<Browser> browser;
    public List<App> app;

    @Keep
    public static class Browser {
        public String package_name;
        public List<String> sha256_cert_fingerprints;
    }

    @Keep
    public static class App {
        public String package_name;
        public List<String> sha256_cert_fingerprints;
        public List<String> rpIds;
    }

    public Set<String> getBrowserSets() {
        return toSet(browser);
    }

    public Set<String> getAppSets() {
        return toSet(app);
    }

    /**
     * A null set leaves the list null.
     */
    public void setBrowserSets(Set<String> set) {
        browser = fromSet(set, Browser.class);
    }

    public void setAppSets(Set<String> set) {
        app = fromSet(set, App.class);
    }

    private static Set<String> toSet(List<?> list) {
        Set<String> set = new ArraySet<>();
        if (list == null) {
            return set;
        }
        for (Object o : list) {
            set.add(JsonConverter.toJson(o));
        }
        return set;
    }

    private static <T> List<T> fromSet(Set<String> set, Class<T> type) {
        if (set == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (String json : set) {
            list.add(JsonConverter.fromJson(json, type));
        }
        return list;
    }
}
