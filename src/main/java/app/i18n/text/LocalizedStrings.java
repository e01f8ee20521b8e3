package app.i18n.text;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalizedStrings {
    public final Map entries = new ConcurrentHashMap<>();

    public long startTime;

    public long endTime;

    public LocalizedStrings(Map map, long startTime, long endTime) {
        // Copies the map; a null key or value makes putAll throw.
        entries.putAll(map);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getValue(String locale) {
        return findValue(locale, "default");
    }

    public String getDefaultValue() {
        return (String) entries.get("default");
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String findValue(String locale, String defaultKey) {
        Set<Map.Entry<String, String>> entrySet = entries.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // Case-insensitive substring match: "zh" matches both "zh_CN" and "zh_TW", and which
            // wins depends on map iteration order. An empty locale matches any key but the default key.
            if (!entry.getKey().equals(defaultKey)
                    && entry.getKey().toUpperCase(Locale.ROOT).contains(locale.toUpperCase(Locale.ROOT))) {
                return entry.getValue();
            }
        }
        return (String) entries.get(defaultKey);
    }
}
