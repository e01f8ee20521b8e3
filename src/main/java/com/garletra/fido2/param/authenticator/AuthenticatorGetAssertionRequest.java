/*
 * Converts a get-assertion request between its fields, a CBOR map keyed by the integers 1 to 7,
 * and a JSON string. decode fills the fields from one top-level map. encode writes them back,
 * always including rpId and clientDataHash, while toJson produces a separate JSON view with a
 * different set of fields. The CBOR Map class is written out in full because java.util.Map is
 * imported for extensions.
 */
package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import app.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorGetAssertionRequest extends Request {
    public transient boolean isDiscoverCredential=false;
    // rpId
    public String rpId;
    // clientDataHash
    public byte[] clientDataHash;

    // allowList
    public List<PublicKeyCredentialDescriptor> allowList;

    // extensions
    public Map<String, Object> extensions;

    // options;
    public GetAssertionOption options;

    // pinAuth
    public byte[] pinAuth;

    // pinProtocol
    public int pinProtocol;

    /**
     * Acts only when the input is exactly one CBOR map. Keys that are not unsigned integers or
     * fall outside 1 to 7 are ignored, and absent keys keep their fields. A value of an unexpected
     * CBOR type throws ClassCastException.
     */
    @Override
    public void decode(byte[] cbor) throws CborException {
        List<DataItem> dataItems = CborDecoder.decode(cbor);
        if (dataItems.size() == 1) {
            DataItem dataItem = dataItems.get(0);
            if (dataItem instanceof co.nstant.in.cbor.model.Map) {
                co.nstant.in.cbor.model.Map dataObject = (co.nstant.in.cbor.model.Map) dataItem;

                for (DataItem key : dataObject.getKeys()) {
                    if (key instanceof UnsignedInteger) {
                        int cborKey = ((UnsignedInteger) key).getValue().intValue();
                        DataItem cborValue = dataObject.get(key);

                        if (cborKey == 0x01) {
                            // rpId:
                            this.rpId = ((UnicodeString) cborValue).getString();
                        }

                        if (cborKey == 0x02) {
                            // clientDataHash
                            this.clientDataHash = ((ByteString) cborValue).getBytes();
                        }

                        // A new list is built on each occurrence, so an empty CBOR array gives an
                        // empty, non-null list; entries that are not maps are skipped, and each
                        // map is read by a new descriptor's decode.
                        if (cborKey == 0x03) {
                            // allowList
                            this.allowList = new ArrayList<>();

                            List<DataItem> cborArray = ((Array) cborValue).getDataItems();
                            for(DataItem item: cborArray) {
                                if (item instanceof co.nstant.in.cbor.model.Map) {
                                    PublicKeyCredentialDescriptor pubKey = new PublicKeyCredentialDescriptor();
                                    pubKey.decode((co.nstant.in.cbor.model.Map) item);

                                    this.allowList.add(pubKey);
                                }
                            }
                        }

                        // The conversion is delegated to decodeExtensions, whose result is a
                        // java.util.Map from names to values.
                        if (cborKey == 0x04) {
                            // extensions
                            this.extensions = decodeExtensions((co.nstant.in.cbor.model.Map) cborValue);
                        }

                        if (cborKey == 0x05) {
                            // options
                            this.options = new GetAssertionOption();
                            // A fresh option object starts with up and uv null, so a name missing
                            // from the map stays null; for example, {"up": true} gives up true and
                            // uv null.
                            co.nstant.in.cbor.model.Map optObj = (co.nstant.in.cbor.model.Map) cborValue;
                            // Only "up" and "uv" are read and other names are ignored. Each is
                            // true only for the SimpleValue.TRUE instance, otherwise false.
                            for (DataItem optKey: optObj.getKeys()) {
                                if (optKey instanceof UnicodeString) {
                                    String optName = ((UnicodeString) optKey).getString();
                                    DataItem optValue = optObj.get(optKey);
                                    if ("up".equals(optName)) {
                                        this.options.up = optValue == SimpleValue.TRUE;
                                    } else if ("uv".equals(optName)) {
                                        this.options.uv = optValue == SimpleValue.TRUE;
                                    }
                                }
                            }
                        }

                        if (cborKey == 0x06) {
                            // pinAuth
                            this.pinAuth = ((ByteString) cborValue).getBytes();
                        }

                        // pinProtocol is read whether or not pinAuth is present.
                        if (cborKey == 0x07) {
                            // pinProtocol
                            this.pinProtocol = ((UnsignedInteger) cborValue).getValue().intValue();
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces the map in key order; allowList and extensions are left out when they are null or
     * empty.
     */
    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        {
            co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();

            // rpId
            UnicodeString rpIdValue = new UnicodeString(this.rpId);
            map.put(new UnsignedInteger(0x01), rpIdValue);

            // clientDataHash
            ByteString clientDataHashValue = new ByteString(this.clientDataHash);
            map.put(new UnsignedInteger(0x02), clientDataHashValue);

            // allowList
            if (this.allowList != null && !this.allowList.isEmpty()) {
                Array array = new Array();
                // Each descriptor supplies its own CBOR form through its encode.
                for(PublicKeyCredentialDescriptor descriptor: this.allowList) {
                    array.add(descriptor.encode());
                }
                map.put(new UnsignedInteger(0x03), array);
            }

            // extensions
            if (this.extensions != null && !this.extensions.isEmpty()) {
                map.put(new UnsignedInteger(0x04), encodeExtensions(this.extensions));
            }

            // options
            if (this.options != null) {
                // When options is non-null the map is written even if both up and uv are null,
                // which gives an empty map under key 0x05.
                co.nstant.in.cbor.model.Map optMap = new co.nstant.in.cbor.model.Map();

                // up
                if (this.options.up != null) {
                    optMap.put(new UnicodeString("up"), this.options.up ? SimpleValue.TRUE : SimpleValue.FALSE);
                }

                // uv
                if (this.options.uv != null) {
                    optMap.put(new UnicodeString("uv"), this.options.uv ? SimpleValue.TRUE : SimpleValue.FALSE);
                }

                map.put(new UnsignedInteger(0x05), optMap);
            }

            // pinAuth
            if (this.pinAuth != null) {
                ByteString pinAuthValue = new ByteString(this.pinAuth);
                map.put(new UnsignedInteger(0x06), pinAuthValue);

                // pinProtocol
                UnsignedInteger protocolValue = new UnsignedInteger(this.pinProtocol);
                // pinProtocol is written only together with pinAuth, so a request with pinProtocol
                // 1 and no pinAuth encodes neither key 0x06 nor key 0x07.
                map.put(new UnsignedInteger(0x07), protocolValue);
            }
            new CborEncoder(baos).encode(map);
        }

        return baos.toByteArray();
    }

    /**
     * Writes clientDataHash Base64-encoded under "challenge", allowList under "allowCredentials",
     * and extensions converted by ExtensionsUtil. options, pinAuth and pinProtocol are not
     * included. Unlike encode, an empty allowList is still written, as an empty JSON array.
     */
    public String toJson() throws JSONException, CborException {
        JSONObject obj = new JSONObject();

        obj.put("challenge", ByteUtils.base64Encode(this.clientDataHash));
        if (this.rpId != null)
            obj.put("rpId", this.rpId);

        if (this.allowList != null) {
            JSONArray array = new JSONArray();
            for(PublicKeyCredentialDescriptor descriptor: this.allowList) {
                array.put(descriptor.toJSONObject());
            }
            obj.put("allowCredentials", array);
        }

        if (this.extensions != null) {
            obj.put("extensions", ExtensionsUtil.convertFromMap(this.extensions));
        }

        return obj.toString();
    }

    /**
     * These fields are Boolean so that null means the option is absent; encode writes only the
     * non-null ones, each as a CBOR true or false.
     */
    public static class GetAssertionOption {
        // User Presence (UP)
        public Boolean up;
        // User Verification (UV)
        public Boolean uv;
    }
}
