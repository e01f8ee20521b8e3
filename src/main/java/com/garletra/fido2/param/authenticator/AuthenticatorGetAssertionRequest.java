package com.garletra.fido2.param.authenticator;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import app.util.ByteUtils;

import i1.b_2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import m1.c_2;
import m1.e_2;
import m1.i_2;
import m1.m_2;
import m1.q_2;
import m1.r_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assertion request keyed by integers 0x01 to 0x07; toJson gives a separate JSON view.
 */
public class AuthenticatorGetAssertionRequest extends Request {
    /**
     * transient keeps this flag out of Java serialization; encode and decode never touch it.
     */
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

    @Override
    public void decode(byte[] cbor) throws CborException {
        List<e_2> dataItems = (List<e_2>) b_2.b(cbor);
        if (dataItems.size() == 1) {
            e_2 dataItem = dataItems.get(0);
            if (dataItem instanceof i_2) {
                i_2 dataObject = (i_2) dataItem;

                for (e_2 key : (Collection<e_2>) dataObject.j()) {
                    if (key instanceof r_2) {
                        int cborKey = ((r_2) key).g().intValue();
                        e_2 cborValue = dataObject.i(key);

                        if (cborKey == 0x01) {
                            // rpId:
                            this.rpId = ((q_2) cborValue).i();
                        }

                        if (cborKey == 0x02) {
                            // clientDataHash
                            this.clientDataHash = ((c_2) cborValue).i();
                        }

                        if (cborKey == 0x03) {
                            // allowList
                            this.allowList = new ArrayList<>();

                            List<e_2> cborArray = (List<e_2>) ((m1.b_2) cborValue).j();
                            for(e_2 item: cborArray) {
                                if (item instanceof i_2) {
                                    PublicKeyCredentialDescriptor pubKey = new PublicKeyCredentialDescriptor();
                                    pubKey.decode((i_2) item);

                                    this.allowList.add(pubKey);
                                }
                            }
                        }

                        if (cborKey == 0x04) {
                            // extensions
                            this.extensions = decodeExtensions((i_2) cborValue);
                        }

                        if (cborKey == 0x05) {
                            // options
                            this.options = new GetAssertionOption();
                            i_2 optObj = (i_2) cborValue;
                            // Only "up" and "uv" are read and other names are ignored. Each is
                            // true only for the m_2.h instance, otherwise false.
                            for (e_2 optKey: (Collection<e_2>) optObj.j()) {
                                if (optKey instanceof q_2) {
                                    String optName = ((q_2) optKey).i();
                                    e_2 optValue = optObj.i(optKey);
                                    if ("up".equals(optName)) {
                                        this.options.up = optValue == m_2.h;
                                    } else if ("uv".equals(optName)) {
                                        this.options.uv = optValue == m_2.h;
                                    }
                                }
                            }
                        }

                        if (cborKey == 0x06) {
                            // pinAuth
                            this.pinAuth = ((c_2) cborValue).i();
                        }

                        // pinProtocol is read on its own, even when pinAuth is absent.
                        if (cborKey == 0x07) {
                            // pinProtocol
                            this.pinProtocol = ((r_2) cborValue).g().intValue();
                        }
                    }
                }
            }
        }
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        {
            i_2 map = new i_2();

            // rpId
            q_2 rpId_1 = new q_2(this.rpId);
            map.k(new r_2(0x01), rpId_1);

            // clientDataHash
            c_2 hash_1 = new c_2(this.clientDataHash);
            map.k(new r_2(0x02), hash_1);

            // allowList
            if (this.allowList != null && !this.allowList.isEmpty()) {
                m1.b_2 array = new m1.b_2();
                for(PublicKeyCredentialDescriptor descriptor: this.allowList) {
                    array.i(descriptor.encode());
                }
                map.k(new r_2(0x03), array);
            }

            // extensions
            if (this.extensions != null && !this.extensions.isEmpty()) {
                map.k(new r_2(0x04), encodeExtensions(this.extensions));
            }

            // options
            if (this.options != null) {
                i_2 optMap = new i_2();

                // up
                if (this.options.up != null) {
                    optMap.k(new q_2("up"), this.options.up ? m_2.h : m_2.g);
                }

                // uv
                if (this.options.uv != null) {
                    optMap.k(new q_2("uv"), this.options.uv ? m_2.h : m_2.g);
                }

                map.k(new r_2(0x05), optMap);
            }

            // pinAuth
            if (this.pinAuth != null) {
                c_2 auth_1 = new c_2(this.pinAuth);
                map.k(new r_2(0x06), auth_1);

                // pinProtocol
                r_2 protocol_1 = new r_2(this.pinProtocol);
                map.k(new r_2(0x07), protocol_1);
            }
            new i1.c_2(baos).b(map);
        }

        return baos.toByteArray();
    }

    public String toJson() throws JSONException, CborException {
        JSONObject obj = new JSONObject();

        // The challenge field carries clientDataHash, base64 encoded.
        obj.put("challenge", ByteUtils.base64Encode(this.clientDataHash));
        if (this.rpId != null)
            obj.put("rpId", this.rpId);

        // Here an empty allowList still gives an empty allowCredentials array, unlike encode.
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
     * A null flag is not sent, since encode leaves it out.
     */
    public static class GetAssertionOption {
        // User Presence (UP)
        public Boolean up;
        // User Verification (UV)
        public Boolean uv;
    }
}
