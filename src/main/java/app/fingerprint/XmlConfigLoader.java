package app.fingerprint;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.FidoLogger;

/**
 * One XML config, shipped under the product path and possibly updated under the data path. Each
 * copy is parsed by its own parser (addParsers: shipped, updated) when load runs; getConfig
 * answers the parser holding the config, or null when no copy was read.
 */
public abstract class XmlConfigLoader {
    public final String configName;
    private final String vendorPath;
    private final String dataPath;
    private ConfigParser vendorParser;
    private ConfigParser dataParser;
    private boolean vendorLoaded;
    private boolean dataLoaded;

    public XmlConfigLoader(Context context, String configName, String vendorPath, String dataPath) {
        this.configName = configName;
        this.vendorPath = vendorPath;
        this.dataPath = dataPath;
    }

    public final void addParsers(ConfigParser vendorParser, ConfigParser dataParser) {
        this.vendorParser = vendorParser;
        this.dataParser = dataParser;
    }

    public void load() {
        vendorLoaded = parseFile(vendorPath, vendorParser);
        dataLoaded = parseFile(dataPath, dataParser);
    }

    /**
     * With latest, the updated copy wins when its version is not older; otherwise the shipped one.
     */
    public ConfigParser getConfig(boolean latest) {
        if (latest && dataLoaded && (!vendorLoaded || dataParser.version >= vendorParser.version)) {
            return dataParser;
        }
        return vendorLoaded ? vendorParser : null;
    }

    public void logError(String message, Exception e) {
        FidoLogger.errorWithCause(configName, message, e);
    }

    private boolean parseFile(String path, ConfigParser parser) {
        File file = new File("/", path);
        if (parser == null || !file.isFile()) {
            return false;
        }
        try {
            parser.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            logError("read " + path, e);
            return false;
        }
    }

    public abstract static class ConfigParser {
        public int version;

        public abstract void parse(String xml);
    }
}
