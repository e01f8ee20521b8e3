/*
 * Carries the attestation preference and requested attestation formats for a device public key
 * extension, and converts them between a CBOR map with the text keys "attestation" and
 * "attestationFormats", a JSON object, and a Base64 string of JSON that the static decode reads.
 * The instance decode fills fields in place from CBOR, encode writes them back, and toJson builds
 * the JSON view. attestation starts as the NONE preference's string, so an untouched instance
 * still carries a value.
 */
package com.garletra.fido2.param.authenticator;

import android.text.TextUtils;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import com.garletra.fido2.param.model.AttestationConveyancePreference;

import app.util.ByteUtils;
import app.util.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationExtensionsDevicePublicKeyInputs {
    // Alternate forms of decode method:
    // - x = AuthenticationExtensionsDevicePublicKeyInputs.decode(existing instance)
    // - x = AuthenticationExtensionsDevicePublicKeyInputs.decode(BASE64 encoded JSON string)
    static public AuthenticationExtensionsDevicePublicKeyInputs decode(Object cbor) {
        // An existing instance comes back as the same object, not a copy; any other argument that
        // is not a String, including null, gives null.
        if (cbor instanceof AuthenticationExtensionsDevicePublicKeyInputs) {
            return (AuthenticationExtensionsDevicePublicKeyInputs) cbor;
        }
        else if (cbor instanceof String) {
            // The string is Base64-decoded to bytes, and those bytes are read as UTF-8 JSON text
            // before conversion into a new instance.
            String jsonString = new String(ByteUtils.base64Decode((String) cbor), StandardCharsets.UTF_8);
            return (AuthenticationExtensionsDevicePublicKeyInputs) JsonConverter.fromJson(jsonString,
                    AuthenticationExtensionsDevicePublicKeyInputs.class);
        }
        else
            return null;
    }

    // Attestation conveyance preference, e.g. "none", "indirect", "direct" or "enterprise"
    public String attestation = AttestationConveyancePreference.NONE.toString();

    // Attestation formats requested by the relying party
    public String[] attestationFormats;

    public AuthenticationExtensionsDevicePublicKeyInputs() {
        super();
    }
    /**
     * A null preference keeps the NONE default; the formats array is stored as given, so later
     * changes to the caller's array show here.
     */
    public AuthenticationExtensionsDevicePublicKeyInputs(AttestationConveyancePreference convey, String[] formats) {
        super();
        if (convey != null)
            this.attestation = convey.toString();
        this.attestationFormats = formats;
    }

    /**
     * Changes fields only when the input decodes to exactly one CBOR map; keys that are not text
     * or not one of the two names are skipped, and a field whose key is absent keeps its current
     * value. A value of the wrong CBOR type, such as a number under "attestation", throws
     * ClassCastException.
     */
    public void decode(byte[] cbor) throws CborException {
        List<DataItem> dataItems = CborDecoder.decode(cbor);
        if (dataItems.size() == 1) {
            DataItem dataItem = dataItems.get(0);
            if (dataItem instanceof Map) {
                Map dataObject = (Map) dataItem;

                for (DataItem key : dataObject.getKeys()) {
                    if (key instanceof UnicodeString) {
                        String cborKey = ((UnicodeString) key).getString();

                        if ("attestation".equals(cborKey)) {
                            // Attestation type
                            this.attestation = ((UnicodeString) dataObject.get(key)).getString();
                        }
                        else if ("attestationFormats".equals(cborKey)) {
                            // Attestation formats
                            List<DataItem> formatItems = ((Array) dataObject.get(key)).getDataItems();
                            List<String> list = new ArrayList<>();
                            for(DataItem item: formatItems) {
                                // Non-text elements are dropped rather than failing, so ["packed",
                                // 5, "tpm"] yields {"packed", "tpm"}.
                                if (item instanceof UnicodeString) {
                                    list.add(((UnicodeString)item).getString());
                                }
                            }
                            this.attestationFormats = list.toArray(new String[0]);
                        }
                    }
                }
            }
        }
    }
    /**
     * An attestation that is null or empty is left out of the map, while a non-null formats array
     * is always written, so an empty array becomes an empty CBOR array.
     */
    public byte[] encode() throws CborException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Map map = new Map();

        // attestation
        if (!TextUtils.isEmpty(this.attestation))
            map.put(new UnicodeString("attestation"), new UnicodeString(this.attestation));

        // attestationFormats
        if (this.attestationFormats != null) {
            Array array = new Array();
            for(String value: attestationFormats)
                array.add(new UnicodeString(value));
            map.put(new UnicodeString("attestationFormats"), array);
        }

        new CborEncoder(os).encode(map);

        return os.toByteArray();
    }

    /**
     * Unlike encode, this keeps an empty attestation string and leaves it out only when it is
     * null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        if (this.attestation != null) {
            obj.put("attestation", this.attestation);
        }

        if (this.attestationFormats != null) {
            JSONArray array = new JSONArray();
            for(String formats: this.attestationFormats)
                array.put(formats);
            obj.put("attestationFormats", array);
        }
        return obj;
    }
}
