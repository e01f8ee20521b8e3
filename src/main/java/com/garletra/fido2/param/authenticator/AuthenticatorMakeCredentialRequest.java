/*
 * Models the make-credential request that a client sends to an authenticator, as a CBOR map keyed
 * by the unsigned integers 0x01 to 0x09. decode fills the public fields from such a map. encode
 * builds the same map back and omits optional entries that are null or empty. toJson instead
 * renders the request as a JSON creation-options object, with clientDataHash as "challenge" and
 * authenticatorSelection derived from the option flags through getResidentKey and
 * getUserVerification. Extension maps pass through the superclass helpers decodeExtensions and
 * encodeExtensions for CBOR, and through ExtensionsUtil for JSON.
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
import com.garletra.fido2.param.model.Attachment;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;
import com.garletra.fido2.param.model.ResidentKeyRequirement;
import com.garletra.fido2.param.model.UserVerificationRequirement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

public class AuthenticatorMakeCredentialRequest extends Request {

    // int(0x01) ClientDataHash byte string
    // int(0x02) RP PublicKeyCredentialRpEntity
    // int(0x03) User PublicKeyCredentialUserEntity
    // int(0x04) PubKeyCredParams Array of PublicKeyCredentialParameters.
    public byte[] clientDataHash;
    public PublicKeyCredentialRpEntity rp;
    public PublicKeyCredentialUserEntity user;
    public List<PublicKeyCredentialParameters> pubKeyCredParams;
    // int(0x05) Blacklist Array of PublicKeyCredentialDescriptor
    public List<PublicKeyCredentialDescriptor> excludeList;
    // int(0x06) Extensions Map of Extension Identifier - Client Extension Input.
    public Map<String, Object> extensions;
    // int(0x07) Options Map of authenticator options.
    public MakeCredentialOption options;

    /**
     * Each flag is a Boolean so that null can mean "not sent": encode omits a null flag, and the
     * two requirement helpers turn null into PREFERRED.
     */
    public static class MakeCredentialOption {
        public Boolean rk;
        public Boolean uv;
    }

    // int(0x08) PIN/UV Auth Param byte string
    public byte[] pinAuth;
    // int(0x09) PIN/UV Auth Protocol Unsigned Integer
    public int pinProtocol;

    public AuthenticatorMakeCredentialRequest() {

    }

    @Override
    public void decode(byte[] data) throws CborException {
        List<DataItem> item = CborDecoder.decode(data);
        if (item.size() == 1 && item.get(0) instanceof co.nstant.in.cbor.model.Map) {
            co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) item.get(0);
            for (DataItem k : map.getKeys()) {
                if (k instanceof UnsignedInteger) {
                    int key = ((UnsignedInteger) k).getValue().intValue();
                    if (key == 0x01) {
                        clientDataHash = ((ByteString) map.get(k)).getBytes();
                    } else if (key == 0x02) {
                        co.nstant.in.cbor.model.Map mapValue = ((co.nstant.in.cbor.model.Map) map.get(k));
                        rp = new PublicKeyCredentialRpEntity();
                        rp.decode(mapValue);
                    } else if (key == 0x03) {
                        co.nstant.in.cbor.model.Map mapValue = ((co.nstant.in.cbor.model.Map) map.get(k));
                        user = new PublicKeyCredentialUserEntity();
                        user.decode(mapValue);
                    } else if (key == 0x04) {
                        // A new list is built for each occurrence, so a repeated decode never
                        // appends to an earlier list; elements that are not maps are dropped.
                        pubKeyCredParams = new ArrayList<>();
                        List<DataItem> array = ((Array) map.get(k)).getDataItems();
                        for (DataItem v : array) {
                            if (v instanceof co.nstant.in.cbor.model.Map) {
                                PublicKeyCredentialParameters e = new PublicKeyCredentialParameters();
                                e.decode((co.nstant.in.cbor.model.Map) v);
                                pubKeyCredParams.add(e);
                            }
                        }
                    } else if (key == 0x05) {
                        // Same handling as pubKeyCredParams: a fresh list, with non-map entries
                        // skipped.
                        excludeList = new ArrayList<>();
                        List<DataItem> array = ((Array) map.get(k)).getDataItems();
                        for (DataItem v : array) {
                            if (v instanceof co.nstant.in.cbor.model.Map) {
                                PublicKeyCredentialDescriptor e = new PublicKeyCredentialDescriptor();
                                e.decode((co.nstant.in.cbor.model.Map) v);
                                excludeList.add(e);
                            }
                        }
                    } else if (key == 0x06) {
                        // Converted by the superclass helper that mirrors encodeExtensions in
                        // encode; the value must be a CBOR map or the cast fails.
                        extensions = decodeExtensions((co.nstant.in.cbor.model.Map) map.get(k));
                    } else if (key == 0x07) {
                        // Only "rk" and "uv" are read, and other option names are ignored. Each
                        // flag is true only when its value is CBOR true, so false or any
                        // non-boolean value becomes false.
                        options = new MakeCredentialOption();
                        co.nstant.in.cbor.model.Map mapValue = ((co.nstant.in.cbor.model.Map) map.get(k));
                        for (DataItem k2 : mapValue.getKeys()) {
                            if (k2 instanceof UnicodeString) {
                                String key2 = ((UnicodeString) k2).getString();
                                DataItem v = mapValue.get(k2);
                                if ("rk".equals(key2)) {
                                    options.rk = v == SimpleValue.TRUE;
                                } else if ("uv".equals(key2)) {
                                    options.uv = v == SimpleValue.TRUE;
                                }
                            }
                        }
                    } else if (key == 0x08) {
                        pinAuth = ((ByteString) map.get(k)).getBytes();
                    } else if (key == 0x09) {
                        pinProtocol = ((UnsignedInteger) map.get(k)).getValue().intValue();
                    }
                }
            }
        }
    }

    /**
     * Maps the tri-state rk flag: true gives REQUIRED, false gives DISCOURAGED, and a missing
     * options object or flag gives PREFERRED.
     */
    private ResidentKeyRequirement getResidentKey() {
        if (options != null && options.rk != null) {
            return options.rk ?
                    ResidentKeyRequirement.REQUIRED : ResidentKeyRequirement.DISCOURAGED;
        } else {
            return ResidentKeyRequirement.PREFERRED;
        }
    }

    /**
     * Same mapping for uv: true gives REQUIRED, false gives DISCOURAGED, and absent gives
     * PREFERRED.
     */
    private UserVerificationRequirement getUserVerification() {
        if (options != null && options.uv != null) {
            return options.uv ?
                    UserVerificationRequirement.REQUIRED : UserVerificationRequirement.DISCOURAGED;
        } else {
            return UserVerificationRequirement.PREFERRED;
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();

        // clientDataHash
        ByteString clientDataHashValue = new ByteString(clientDataHash);
        map.put(new UnsignedInteger(0x01), clientDataHashValue);

        // rp
        DataItem cborRp = rp.encode();
        map.put(new UnsignedInteger(0x02), cborRp);

        // user
        DataItem cborUser = user.encode();
        map.put(new UnsignedInteger(0x03), cborUser);

        // PublicKeyCredentialParameters
        if (pubKeyCredParams != null && !pubKeyCredParams.isEmpty()) {
            Array cborArray = new Array();
            for (PublicKeyCredentialParameters param : pubKeyCredParams) {
                cborArray.add(param.encode());
            }
            map.put(new UnsignedInteger(0x04), cborArray);
        }

        // excludeList
        if (excludeList != null && !excludeList.isEmpty()) {
            Array cborArray = new Array();
            for (PublicKeyCredentialDescriptor descriptor : excludeList) {
                cborArray.add(descriptor.encode());
            }
            map.put(new UnsignedInteger(0x05), cborArray);
        }

        // extensions
        if (extensions != null && !extensions.isEmpty()) {
            DataItem cborExtension = encodeExtensions(extensions);
            map.put(new UnsignedInteger(0x06), cborExtension);
        }

        // The options map is written only when at least one flag is set; for example, rk=true with
        // uv=null produces {"rk": true} under key 0x07.
        if (options != null && (options.rk != null || options.uv != null)) {
            // options
            co.nstant.in.cbor.model.Map items = new co.nstant.in.cbor.model.Map();
            if (options.rk != null) {
                items.put(new UnicodeString("rk"), options.rk ? SimpleValue.TRUE : SimpleValue.FALSE);
            }
            if (options.uv != null) {
                items.put(new UnicodeString("uv"), options.uv ? SimpleValue.TRUE : SimpleValue.FALSE);
            }
            map.put(new UnsignedInteger(0x07), items);
        }

        // pinProtocol travels only with pinAuth, so without pinAuth key 0x09 is never written,
        // even if pinProtocol is nonzero.
        if (pinAuth != null) {
            ByteString pinAuthValue = new ByteString(pinAuth);
            map.put(new UnsignedInteger(0x08), pinAuthValue);

            UnsignedInteger protocolValue = new UnsignedInteger(pinProtocol);
            map.put(new UnsignedInteger(0x09), protocolValue);
        }

        new CborEncoder(out).encode(map);
        return out.toByteArray();
    }

    /**
     * Builds the JSON directly from the fields. Unlike encode, empty lists still appear as empty
     * arrays, and an empty extension map still yields an "extensions" entry; only null fields are
     * skipped.
     */
    public String toJson() throws JSONException, CborException {
        JSONObject json = new JSONObject();

        json.put("challenge", ByteUtils.base64Encode(clientDataHash));

        if (rp != null) {
            json.put("rp", rp.toJSONObject());
        }

        if (user != null) {
            json.put("user", user.toJSONObject());
        }

        // PublicKeyCredentialParameters
        if (pubKeyCredParams != null) {
            JSONArray array = new JSONArray();
            for (PublicKeyCredentialParameters param : pubKeyCredParams) {
                array.put(param.toJSONObject());
            }
            json.put("pubKeyCredParams", array);
        }

        // excludeList
        if (excludeList != null) {
            JSONArray array = new JSONArray();
            for (PublicKeyCredentialDescriptor descriptor : excludeList) {
                array.put(descriptor.toJSONObject());
            }
            json.put("excludeCredentials", array);
        }

        // Attachment is always PLATFORM. The two requirements come from the option flags; for
        // example, options {uv: false} with rk unset gives residentKey PREFERRED and
        // userVerification DISCOURAGED.
        AuthenticatorSelectionCriteria asc = new AuthenticatorSelectionCriteria();
        asc.setAuthenticatorAttachment(Attachment.PLATFORM);
        asc.setResidentKey(getResidentKey());
        asc.setUserVerification(getUserVerification());
        json.put("authenticatorSelection", asc.toJSONObject());

        if (extensions != null) {
            json.put("extensions", ExtensionsUtil.convertFromMap(extensions));
        }

        return json.toString();
    }
}
