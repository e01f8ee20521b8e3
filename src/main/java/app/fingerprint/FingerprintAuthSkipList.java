/*
 * Answers whether a package is on the fingerprint auth-prompt skip list, whose XML is loaded by
 * the XmlConfigLoader superclass from a named config plus a vendor and a system file path. Two
 * SkipListParser instances are registered; isInSkipAuthPromptList takes the parser returned by
 * getConfig(true) and checks its allowpackage entries. parse reads an XML string with
 * XmlPullParser, collecting the text of allowpackage, forceUsePackage and isFingerprintPay
 * elements into three lists and the version element into version. XML and IO errors are logged
 * through the outer class and leave whatever entries were read before them.
 */
package app.fingerprint;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.FidoLogger;

public class FingerprintAuthSkipList extends XmlConfigLoader {
    private static final String AUTH_SKIP_LIST_CONFIG_NAME = "fingerprint_auth_prompt_skip_list";
    private static final String FINGERPRINT_AUTH_PROMPT_SKIP_LIST_VENDOR_PATH =
            "product/etc/permissions/fingerprint_auth_prompt_skip_list.xml";
    public final Context context;

    /**
     * The third path is the system-side copy of the same file name used by the vendor path.
     */
    public FingerprintAuthSkipList(Context context, ConfigCallback configCallback) {
        super(context, AUTH_SKIP_LIST_CONFIG_NAME
                , FINGERPRINT_AUTH_PROMPT_SKIP_LIST_VENDOR_PATH
                , "data/system/fingerprint_auth_prompt_skip_list.xml");
        this.context = context;
        addParsers(new SkipListParser(configCallback), new SkipListParser(configCallback));
    }

    /**
     * Returns false both when no config is available and when the package is not listed. The cast
     * relies on getConfig returning one of the SkipListParser instances added in the constructor.
     */
    public boolean isInSkipAuthPromptList(String pkgName){
        XmlConfigLoader.ConfigParser config = getConfig(true);
        if(null == config){
            FidoLogger.debug("FingerprintRusHelper","can not get FingerprintUpdateInfo");
            return false;
        }else{
            ArrayList allowPkgs = ((SkipListParser) config).getAllowPackages();
            // Matching is exact string equality: with the list ["com.a.b"], "com.a.b" gives true
            // and "com.a.b.c" gives false.
            if(allowPkgs != null && allowPkgs.contains(pkgName)) {
                FidoLogger.debug("FingerprintRusHelper","[inSkipAuthPromptList] skip package name: "+pkgName);
                return true;
            }

            return false;
        }
    }

    /**
     * Its lists are never cleared, so each parse call appends to what earlier calls collected.
     */
    public class SkipListParser extends XmlConfigLoader.ConfigParser {
        /**
         * Raw lists holding the text content of the matching elements, in document order.
         */
        public ArrayList allowPackages = new ArrayList();
        public ArrayList forceUsePackages = new ArrayList();
        public ArrayList fingerprintPayPackages = new ArrayList();

        public SkipListParser(ConfigCallback callback) {
        }

        /**
         * The parameter holds the XML text itself, not a name; null returns with the lists
         * unchanged.
         */
        @Override
        public void parse(String name) {
            if (name == null) {
                return;
            }

            java.io.Reader permReader = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                permReader = new StringReader(name);
                parser.setInput(permReader);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        // For a known start tag the next event is read and its text taken, so
                        // <allowpackage>com.x</allowpackage> adds "com.x"; the loop's own next()
                        // then moves past that text event.
                        if ("allowpackage".equals(name)) {
                            eventType = parser.next();
                            name = parser.getText();
                            FidoLogger.debug("FingerprintRusHelper", "eventType = " + eventType + ", text = " + name);
                            allowPackages.add(name);
                        }
                        else if ("version".equals(name)) {
                            eventType = parser.next();
                            String value = parser.getText();
                            updateConfigVersion(name, value);
                        }
                        else if("forceUsePackage".equals(name)){
                            eventType = parser.next();
                            name = parser.getText();
                            FidoLogger.debug("FingerprintRusHelper", "eventType = " + eventType + ", text = " + name);
                            forceUsePackages.add(name);
                        }
                        else if("isFingerprintPay".equals(name)){
                            eventType = parser.next();
                            name = parser.getText();
                            FidoLogger.debug("FingerprintRusHelper", "eventType = " + eventType + ", text = " + name);
                            fingerprintPayPackages.add(name);
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                FingerprintAuthSkipList.this.logError("Got execption parsing permissions.", e);
            } catch (IOException e) {
                FingerprintAuthSkipList.this.logError("Got execption parsing permissions.", e);
            } finally {
                if (permReader != null) {
                    try {
                        permReader.close();
                    } catch (IOException e) {
                        FingerprintAuthSkipList.this.logError("Got execption close permReader.", e);
                    }
                }
            }
        }

        /**
         * Returns the live list, so callers see entries added by later parse calls.
         */
        public ArrayList getAllowPackages(){
            return allowPackages;
        }

        /**
         * Only the type "version" changes the version field inherited from ConfigParser; any other
         * type is logged and ignored.
         */
        public final void updateConfigVersion(String type, String version) {
            FidoLogger.debug("FingerprintRusHelper", hashCode() + " updateConfigVersion, type = " + type + ", value = " + version);
            if ("version".equals(type)) {
                this.version = Integer.parseInt(version);
            }
        }
    }

    /**
     * Has no methods; it only types the constructor argument.
     */
    public interface ConfigCallback {}
}
