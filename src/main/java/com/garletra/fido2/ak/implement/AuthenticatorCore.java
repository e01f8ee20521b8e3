/*
 * Implements the authenticator side of FIDO2 registration and authentication on Android, using a
 * registration store keyed by relying-party id and keystore key pairs reached through
 * CryptoHelper. Registration and assertion each take two calls. First, preMakeCredential or
 * preGetAssertion checks the request, prepares a Signature and puts it in the process-wide
 * AuthenticatorCache under a key derived from the first eight bytes of clientDataHash. Then
 * makeCredential or getAssertion, called with the same clientDataHash, fetches that Signature,
 * builds CBOR authenticator data and signs. Each pre step clears the cache before storing, so only
 * the most recently prepared operation can be completed. Credential listing pages through store
 * results ten at a time with a static page counter.
 */
package com.garletra.fido2.ak.implement;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import auth.model.AuthenticatorInfo2;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.authenticator.AndroidKeyAttestationStatement;
import com.garletra.fido2.param.authenticator.AttestationData;
import com.garletra.fido2.param.authenticator.AttestationObject;
import com.garletra.fido2.param.authenticator.AuthenticatorCache;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorData;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorInfo;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorResultResponse;
import com.garletra.fido2.param.authenticator.GetAssertionObject;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.NoneAttestationStatement;
import com.garletra.fido2.param.model.Algorithm;
import com.garletra.fido2.param.model.EccKey;
import com.garletra.fido2.param.model.Extensions;
import com.garletra.fido2.param.model.GMSupports;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialType;

import com.garletra.fido2.ak.sdk.exception.AuthenticatorException;

import app.util.ByteUtils;
import app.util.FidoLogger;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import crypto.CryptoHelper;
import crypto.KeyAgreementHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 鉴权器内核
 *
 */
public class AuthenticatorCore {
    private static final String TAG = "AuthenticatorCore";

    /**
     * Android context passed to CryptoHelper.createKeyPair in preMakeCredential; the constructor
     * also hands it to the store and the key-agreement helper.
     */
    public final Context context;
    // 密钥协商
    public final KeyAgreementHelper keyAgreement;
    // 数据库
    public final AuthenticatorStore store;
    // 鉴权器信息
    public AuthenticatorInfo info;
    // 凭据分页查询索引
    public static int credentialPage;
    // 配置信息
    public final AuthenticatorInfo2 config;

    /**
     * The order matters: config is assigned before initAuthenticatorInfo reads it, and info must
     * exist before the store is opened from its aaguid.
     */
    public AuthenticatorCore(Context ctx, AuthenticatorInfo2 inf) {
        // save input
        this.context = ctx;
        this.config = inf;

        // init authenticator info
        initAuthenticatorInfo();

        // init
        inf.initialize();
        // The store name is the Base64 text of info.aaguid, so a different configured aaguid opens
        // a separate registration store.
        String dbPath = ByteUtils.base64Encode(info.aaguid);
        OplusCryptoModule crypto = new OplusCryptoModule();
        store = new AuthenticatorStore(dbPath, crypto, ctx);
        keyAgreement = new KeyAgreementHelper(ctx);
    }

    /**
     * 获取 ClientPin
     */
    public AuthenticatorClientPinResponse getClientPin(AuthenticatorClientPinRequest req) {
        // Status starts at 127 and becomes 0 only once a key-agreement value is obtained. An
        // unsupported protocol or an AuthenticatorException from the helper both return 127 with
        // keyAgreement unset.
        AuthenticatorClientPinResponse ret = new AuthenticatorClientPinResponse();
        ret.status = 127;

        // check request support
        if (req.pinProtocol != 2) {
            // Only pin protocol 2 is served; any other value returns the preset 127 status.
            return ret;
        }

        // key agreement
        try {
            ret.keyAgreement = keyAgreement.getKeyAgreement();
            ret.status = 0;
        } catch (AuthenticatorException e) {
        }

        return ret;
    }

    /**
     * 获取凭据
     * @param req 请求
     * @return AuthenticatorGetCredentialResponse
     */
    public AuthenticatorGetCredentialResponse getCredentials(AuthenticatorGetCredentialRequest req) {
        // Starting a listing resets the page counter, so later getNextCredentials calls return
        // entries 10–19, then 20–29, and so on. credentialPage is static, so every instance shares
        // it and interleaved listings move the same counter.
        credentialPage = 0;
        return queryCredentials(req.rpId, credentialPage);
    }

    /**
     * 获取下一页凭据
     * @param req 请求
     * @return AuthenticatorGetCredentialResponse
     */
    public AuthenticatorGetCredentialResponse getNextCredentials(AuthenticatorGetCredentialRequest req) {
        // The counter is advanced without bounds; past the last page, queryCredentials returns no
        // entries but still reports the total in num.
        credentialPage = credentialPage + 1;
        return queryCredentials(req.rpId, credentialPage);
    }

    /**
     * 鉴权器信息
     * @return AuthenticatorGetInfoResponse
     */
    public AuthenticatorGetInfoResponse getInfo() {
        // Answers from fixed values plus the configuration. The aaguid is read from
        // config.getChallenge(), the same source initAuthenticatorInfo uses, and plat and rk come
        // from configuration flags.
        AuthenticatorGetInfoResponse ret = new AuthenticatorGetInfoResponse();
        GetInfoObject o = new GetInfoObject();

        o.versions = new ArrayList<>();
        o.versions.add("FIDO_2_0");
        o.firmwareVersion = 200;
        o.aaguid = config.getChallenge();
        o.maxMsgSize = 7168;

        o.option = new GetInfoObject.Option();
        o.option.up = true;
        o.option.uv = true;
        o.option.plat = config.isResidentKeySupported();
        o.option.rk = config.isRequired();
        o.option.clientPin = false;

        o.pinProtocols = new int[1];
        o.pinProtocols[0] = 1;

        o.extensions = new ArrayList<>();
        o.extensions.add("txAuthSimple");
        o.extensions.add("devicePubKey");
        o.extensions.add("uvm");
        o.extensions.add("uvi");

        ret.status = 0;
        ret.object = o;

        return ret;
    }

    /**
     * 注册
     * @param req 请求
     * @return AuthenticatorMakeCredentialResponse
     * @throws AuthenticatorException 鉴权器异常
     */
    public AuthenticatorMakeCredentialResponse makeCredential(AuthenticatorMakeCredentialRequest req) throws AuthenticatorException {
        FidoLogger.debug(TAG, "authenticatorMakeCredential start");
        // Completes a registration prepared by preMakeCredential. It repeats the exclude,
        // algorithm and uv checks, takes the key alias and Signature cached for this
        // clientDataHash, and exports the public key. It then builds attested authenticator data
        // with counter 0, attaches an attestation statement, and replaces stored registrations for
        // the same rp and user with the new one. Without a matching cache entry it fails with
        // error 34 before touching the store.
        AuthenticatorMakeCredentialResponse ret = new AuthenticatorMakeCredentialResponse();

        // check excludeList with local registrations
        FidoLogger.debug(TAG, "authenticatorMakeCredential get regs start");
        // Registrations for this rp id are loaded once and then compared against excludeList.
        List<AuthenticatorStore.RegistrationRecord> regs = store.getRegistrations(req.rp.id);
        FidoLogger.debug(TAG, "authenticatorMakeCredential get regs finish");
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle excludeList start");
        if (req.excludeList != null) {
            // Ids are compared as Base64 strings because byte arrays in a HashSet compare by
            // identity. Any stored credential id that also appears in excludeList aborts with
            // error 25; an excludeList naming only unknown ids passes.
            Set<String> excludes = new HashSet<>();
            for (PublicKeyCredentialDescriptor exclude : req.excludeList) {
                excludes.add(ByteUtils.base64Encode(exclude.id));
                FidoLogger.debug(TAG, "server reged:" + ByteUtils.toHex(exclude.id));
            }

            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "local reged:" + ByteUtils.toHex(r.credentialId));
                if (excludes.contains(ByteUtils.base64Encode(r.credentialId))) {
                    throw new AuthenticatorException((byte) 25);
                }
            }
        }
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle excludeList finish");

        // check pubKeyCredParams
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle pubKeyCredParams start");
        if (req.pubKeyCredParams != null) {
            // At least one entry must be a public-key type with the algorithm configured in
            // info.alg; a null list or no matching entry fails with error 38.
            boolean allow = false;
            for (PublicKeyCredentialParameters para : req.pubKeyCredParams) {
                if (para.type == PublicKeyCredentialType.PUBLIC_KEY && para.alg == info.alg) {
                    allow = true;
                    break;
                }
            }

            if (!allow) {
                throw new AuthenticatorException((byte) 38);
            }

        } else {
            throw new AuthenticatorException((byte) 38);
        }
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle pubKeyCredParams finish");

        // check options
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle options start");
        if (req.options != null) {
            // uv is checked only when present, and then must equal info.uv or error 43 is thrown;
            // an absent uv is accepted.
            if (req.options.uv != null && req.options.uv != info.uv) {
                throw new AuthenticatorException((byte) 43);
            }
        }
        FidoLogger.debug(TAG, "authenticatorMakeCredential handle options finish");

        // create key pair in keystore
        FidoLogger.debug(TAG, "authenticatorMakeCredential create key start");
        // The cache key is the decimal string of the first eight bytes of clientDataHash, derived
        // the same way preMakeCredential stored it, so both calls must carry the same hash.
        String clientDataHashLong = String.valueOf(challengeToLong(req.clientDataHash));
        Object cacheObject = AuthenticatorCache.getInstance().getObject(clientDataHashLong);
        String credentialId;
        Signature signature;
        // The cached Pair holds the keystore alias (a UUID string) and the Signature initialised
        // by preMakeCredential. Nothing under this key, or an object of another type, gives error
        // 34.
        if (cacheObject instanceof Pair) {
            Pair<String, Signature> credentialIdAndSignature = (Pair<String, Signature>) cacheObject;
            credentialId = credentialIdAndSignature.first;
            signature = credentialIdAndSignature.second;
        } else {
            throw new AuthenticatorException((byte) 34);
        }
        byte[] publicKey;
        try {
            // Any failure exporting the key for that alias becomes error 40.
            publicKey = CryptoHelper.exportPublicKey(credentialId);
        } catch (Exception e) {
            FidoLogger.error(TAG, "exportKey failed!!");
            throw new AuthenticatorException((byte) 40);
        }

        // Coordinates are copied from fixed offsets: x from bytes 2–33 and y from bytes 36–67 of
        // the exported key. The key must therefore be at least 68 bytes long or arraycopy throws.
        byte[] x = new byte[32];
        System.arraycopy(publicKey, 2, x, 0, 32);
        byte[] y = new byte[32];
        System.arraycopy(publicKey, 36, y, 0, 32);

        // make public key credential
        AttestationObject obj = new AttestationObject();
        AttestationData attData = new AttestationData();
        attData.aaguid = info.aaguid;
        // The credential id returned to the relying party is the UTF-8 bytes of the alias. The
        // same bytes are stored in the registration below, which lets preGetAssertion turn them
        // back into the alias.
        attData.credentialId = ByteUtils.toUtf8Bytes(credentialId);
        attData.publicKey = new EccKey(Algorithm.ES256, x, y);

        // make auth data
        byte[] rpIdHash;
        try {
            // rpIdHash is the 32-byte SHA-256 of the UTF-8 rp id; an unavailable algorithm becomes
            // error 127.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            rpIdHash = md.digest(ByteUtils.toUtf8Bytes(req.rp.id));
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticatorException((byte) 127);
        }

        // req.extensions must be non-null, since both helpers call methods on the map.
        byte[] bioId = extractBioId(req.extensions);
        byte[] extension = buildExtensions(req.extensions, bioId, ByteUtils.toUtf8Bytes(credentialId));
        // Flag bits follow the WebAuthn authenticator data layout: 0x01 user present, 0x04 user
        // verified, 0x40 attested credential data, 0x80 extension data. With isUserPresent true
        // and a non-empty extension block the byte is 0x01|0x04|0x40|0x80 = 0xC5.
        byte flag = (byte)(0x00 | (isUserPresent() ? 1 : 0)
                | (isUserPresent() ? 4 : 0)
                | 0x40   // AT
                | ((extension != null && extension.length > 0) ? (byte)0x80 : (byte)0x00));// 0x01 up

        // Registration uses a signature counter of 0; getAssertion raises it from the stored
        // value.
        AuthenticatorData authData = new AuthenticatorData(rpIdHash, flag, 0, attData, extension);
        obj.authData = authData;

        // make attStmt
        if(config.isEnabled()) {
            byte[] authDataBytes;
            try {
                // Attestation signs the encoded authenticator data followed by clientDataHash, so
                // authData must be final at this point. An encoding failure is error 2.
                authDataBytes = authData.encode();
            } catch (CborException e) {
                FidoLogger.error(TAG, "encodeBytes authenticatorData failed!");
                throw new AuthenticatorException((byte) 2);
            }
            byte[] dataToBeSigned = ByteUtils.concat(authDataBytes, req.clientDataHash);

            // try generate AndroidKeyAttestationStatement
            try {
                // Only error 39 is passed on. Every other attestation failure falls back to a none
                // statement, including the 34 thrown when signing returns null and the 127 for a
                // missing or malformed certificate chain. The fallback also overwrites the fmt
                // already set to android-key.
                makeAndroidKeyAttestation(signature, obj, credentialId, dataToBeSigned, req.rp.id);
            } catch (AuthenticatorException e) {
                if (e.getError() == 39) {
                    throw e;
                }

                makeNoneAttestation(obj);
            }
        } else {
            // use none attestation
            makeNoneAttestation(obj);
        }

        // remove old user registration
        store.removeRegistrations(req.rp.id, req.user);

        // add new registration
        AuthenticatorStore.RegistrationRecord reg = new AuthenticatorStore.RegistrationRecord();
        // The new record is added after the old ones for this rp and user have been removed. It
        // keeps the alias bytes as credential id and the current time in milliseconds, which
        // queryCredentials later reports.
        reg.rpId = req.rp.id;
        reg.credentialId = ByteUtils.toUtf8Bytes(credentialId);
        reg.user = req.user;
        reg.timeStamp = System.currentTimeMillis();
        store.addRegistration(reg);

        // build response
        ret.object = obj;
        FidoLogger.debug(TAG, "authenticatorMakeCredential finish");
        return ret;
    }

    /**
     * First half of registration. It runs the same exclude, algorithm and uv checks as
     * makeCredential, creates a keystore key pair under a fresh UUID alias, obtains its
     * initialised Signature and caches both under the clientDataHash-derived key. It returns
     * status 0 on success and throws otherwise; makeCredential must follow with the same
     * clientDataHash.
     */
    public AuthenticatorResultResponse preMakeCredential(AuthenticatorMakeCredentialRequest req) throws AuthenticatorException {
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential start:"+req.rp.id);
        AuthenticatorResultResponse ret = new AuthenticatorResultResponse();

        // check excludeList with local registrations
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential get regs start");
        List<AuthenticatorStore.RegistrationRecord> regs = store.getRegistrations(req.rp.id);
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential get regs finish");
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential handle excludeList start");
        if (req.excludeList != null) {
            Set<String> excludes = new HashSet<>();
            for (PublicKeyCredentialDescriptor exclude : req.excludeList) {
                excludes.add(ByteUtils.base64Encode(exclude.id));
                FidoLogger.debug(TAG, "server reged:" + ByteUtils.toHex(exclude.id));
            }

            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "local reged:" + ByteUtils.toHex(r.credentialId));
                if (excludes.contains(ByteUtils.base64Encode(r.credentialId))) {
                    throw new AuthenticatorException((byte) 25);
                }
            }
        }
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential handle excludeList finish");

        // check pubKeyCredParams
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential handle pubKeyCredParams start");
        if (req.pubKeyCredParams != null) {
            boolean allow = false;
            for (PublicKeyCredentialParameters para : req.pubKeyCredParams) {
                if (para.type == PublicKeyCredentialType.PUBLIC_KEY && para.alg == info.alg) {
                    allow = true;
                    break;
                }
            }

            if (!allow) {
                throw new AuthenticatorException((byte) 38);
            }

        } else {
            throw new AuthenticatorException((byte) 38);
        }
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential handle pubKeyCredParams finish");

        // check options
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential handle options start");
        if (req.options != null) {
            if (req.options.uv != null && req.options.uv != info.uv) {
                throw new AuthenticatorException((byte) 43);
            }
        }

        // create key pair in keystore
        FidoLogger.debug(TAG, "authenticatorPreMakeCredential create key start");
        // A random UUID becomes the keystore alias and later the credential id, so each call
        // creates a new key.
        String cacheKey = UUID.randomUUID().toString();
        // needAuth is false only for the rp id "com.fido2.checksupport", so that probe creates a
        // key without requiring user authentication; every other rp id asks for it.
        boolean needAuth=checkSupport(req.rp.id);
        // clientDataHash is also passed into key creation; a false result is reported as error 40.
        if (!CryptoHelper.createKeyPair(cacheKey, req.clientDataHash, context, needAuth)) {
            throw new AuthenticatorException((byte) 40);
        }

        // get signature from key pair
        Signature signature;
        try {
            // getSignature may throw InvalidKeyException, reported as error 34. The clear and put
            // run only after it succeeds, so a failure leaves the previous cache entry in place.
            signature = CryptoHelper.getSignature(cacheKey);
            // The cache is cleared before storing, so preparing a new registration or assertion
            // discards any earlier one not yet completed.
            AuthenticatorCache.getInstance().clearObjects();
            AuthenticatorCache.getInstance().putObject(String.valueOf(challengeToLong(req.clientDataHash)),
                    new Pair<String, Signature>(cacheKey, signature));
        } catch (InvalidKeyException ex) {
            throw new AuthenticatorException((byte) 34);
        }
        ret.status = 0;
        return ret;
    }

    /**
     * 身份验证
     * @param req 请求
     * @return AuthenticatorGetAssertionResponse
     * @throws AuthenticatorException 鉴权器异常
     */
    public AuthenticatorGetAssertionResponse getAssertion(AuthenticatorGetAssertionRequest req) throws AuthenticatorException {
        // Completes an assertion prepared by preGetAssertion. It selects exactly one stored
        // registration, builds authenticator data with an incremented counter, signs it with
        // clientDataHash using the cached Signature, and saves the new counter. Zero or several
        // candidates, a missing cache entry or a failed signature all raise error 34.
        FidoLogger.debug(TAG, "authenticatorGetAssertion start");
        AuthenticatorGetAssertionResponse ret = new AuthenticatorGetAssertionResponse();

        // An explicit up of false returns status 0 with an empty GetAssertionObject, without
        // touching the store, cache or counter. A null or true up goes on to sign.
        if (req.options != null) {
            if (req.options.up != null && !req.options.up) {
                ret.status = 0;
                ret.object = new GetAssertionObject();
                return ret;
            }
        }

        // get all registrations
        FidoLogger.debug(TAG, "authenticatorGetAssertion get regs start");
        List<AuthenticatorStore.RegistrationRecord> regs = store.getRegistrations(req.rpId);
        FidoLogger.debug(TAG, "authenticatorGetAssertion get regs finish");

        // find exact registration with allowList
        FidoLogger.debug(TAG, "authenticatorGetAssertion handle allowList start");
        List<AuthenticatorStore.RegistrationRecord> exacts = new ArrayList<>();
        // With a non-empty allowList, only stored credentials whose ids appear in it are
        // candidates; with a null or empty list, every registration for the rp id is. For example,
        // two stored credentials and an allowList naming one of them give one candidate.
        if (req.allowList != null && req.allowList.size() > 0) {
            Set<String> allows = new HashSet<>();
            for (PublicKeyCredentialDescriptor allowed : req.allowList) {
                allows.add(ByteUtils.base64Encode(allowed.id));
                FidoLogger.debug(TAG, "allowed:" + ByteUtils.toHex(allowed.id));
            }

            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "reged:" + ByteUtils.toHex(r.credentialId));
                if (allows.contains(ByteUtils.base64Encode(r.credentialId))) {
                    exacts.add(r);
                }
            }
        }

        if (req.allowList == null || req.allowList.size() == 0) {
            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "reged:" + ByteUtils.toHex(r.credentialId));
                exacts.add(r);
            }
        }
        FidoLogger.debug(TAG, "authenticatorGetAssertion handle allowList finish");
        int credNum = exacts.size();

        // make response
        AuthenticatorStore.RegistrationRecord rec;
        // Exactly one candidate is required. With two stored credentials and no allowList the
        // count is 2 and the call fails, so a caller with several credentials must pass an
        // allowList.
        if (credNum == 1) {
            // exact match one credential
            FidoLogger.debug(TAG, "authenticatorGetAssertion for exact credential");
            rec = exacts.get(0);
        } else {
            FidoLogger.error(TAG, "authenticatorGetAssertion failed , no allow list fit");
            throw new AuthenticatorException((byte) 34);
        }

        // make credential
        PublicKeyCredentialDescriptor cred = new PublicKeyCredentialDescriptor();
        cred.type = PublicKeyCredentialType.PUBLIC_KEY;
        cred.id = rec.credentialId;

        // SHA-256 rpIdHash
        byte[] rpIdHash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            rpIdHash = md.digest(ByteUtils.toUtf8Bytes(req.rpId));
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticatorException((byte) 127);
        }

        // load signature from cache
        String clientDataHashLong = String.valueOf(challengeToLong(req.clientDataHash));
        Object cacheObject = AuthenticatorCache.getInstance().getObject(clientDataHashLong);
        Signature signature;
        if (cacheObject instanceof Pair) {
            Pair<String, Signature> credentialIdAndSignature = (Pair<String, Signature>) cacheObject;
            signature = credentialIdAndSignature.second;
        } else {
            throw new AuthenticatorException((byte) 34);
        }

        byte[] bioId = extractBioId(req.extensions);
        byte[] extension = buildExtensions(req.extensions, bioId, rec.credentialId);
        // Same bit layout as in makeCredential but without 0x40, because no attested credential
        // data is included; with extensions present the byte is 0x85.
        byte flag = (byte)(0x00 | (isUserPresent() ? 1 : 0)
                | (isUserPresent() ? 4 : 0)
                | ((extension != null && extension.length > 0) ? (byte)0x80 : (byte)0x00));

        // create authenticator data
        rec.signCount = rec.signCount + 1;
        // The counter is raised in memory before encoding so the signed data carries the new
        // value; a stored count of 4 is signed as 5. It is written back only after signing
        // succeeds, so a failed signature leaves the stored count unchanged.
        AuthenticatorData authData = new AuthenticatorData(rpIdHash, flag, rec.signCount, null, extension);
        byte[] authDataBytes;
        try {
            authDataBytes = authData.encode();
            FidoLogger.debug(TAG, "authData:" + ByteUtils.toHex(authDataBytes));
        } catch (CborException ex) {
            throw new AuthenticatorException((byte) 127);
        }

        FidoLogger.debug(TAG, "authenticatorGetAssertion make auth data success");

        // signature
        byte[] challenge = req.clientDataHash;
        FidoLogger.debug(TAG, "authenticatorGetAssertion make challenge success");
        // The signature covers the encoded authData followed by clientDataHash; a null return from
        // CryptoHelper.sign is error 34.
        byte[] signatureBytes = CryptoHelper.sign(signature, ByteUtils.concat(authDataBytes, challenge));
        if (signatureBytes == null) {
            FidoLogger.error(TAG, "authenticatorGetAssertion sign failed");
            throw new AuthenticatorException((byte) 34);
        }
        FidoLogger.debug(TAG, "authenticatorGetAssertion make signature success");

        GetAssertionObject obj = new GetAssertionObject();
        obj.credential = cred;
        obj.authData = authDataBytes;
        obj.signature = signatureBytes;

        ret.object = obj;
        ret.status = 0;

        // update sign count
        store.updateOrAddRegistration(rec);
        FidoLogger.debug(TAG, "authenticatorGetAssertion make response success");
        return ret;
    }

    /**
     * First half of an assertion. It picks candidates with the same allowList rule as
     * getAssertion. When exactly one remains, it loads the Signature for the keystore alias
     * recovered from its credential id and caches it under the clientDataHash-derived key. With
     * zero or several candidates nothing is cached and status is not set, so a following
     * getAssertion fails with error 34.
     */
    public AuthenticatorResultResponse preGetAssertion(AuthenticatorGetAssertionRequest req) throws AuthenticatorException {
        AuthenticatorResultResponse ret = new AuthenticatorResultResponse();

        // get all registrations
        FidoLogger.debug(TAG, "authenticatorPreAssertion get regs start");
        List<AuthenticatorStore.RegistrationRecord> regs = store.getRegistrations(req.rpId);

        // find exact registration with allowList
        FidoLogger.debug(TAG, "authenticatorPreAssertion handle allowList start");
        List<AuthenticatorStore.RegistrationRecord> exacts = new ArrayList<>();
        if (req.allowList != null && req.allowList.size() > 0) {
            Set<String> allows = new HashSet<>();
            for (PublicKeyCredentialDescriptor allowed : req.allowList) {
                allows.add(ByteUtils.base64Encode(allowed.id));
                FidoLogger.debug(TAG, "allowed:" + ByteUtils.toHex(allowed.id));
            }

            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "reged:" + ByteUtils.toHex(r.credentialId));
                if (allows.contains(ByteUtils.base64Encode(r.credentialId))) {
                    exacts.add(r);
                }
            }
        }

        if (req.allowList == null || req.allowList.size() == 0) {
            for (AuthenticatorStore.RegistrationRecord r : regs) {
                FidoLogger.debug(TAG, "reged:" + ByteUtils.toHex(r.credentialId));
                exacts.add(r);
            }
        }
        FidoLogger.debug(TAG, "authenticatorPreAssertion handle allowList finish");
        int credNum = exacts.size();

        // make response
        if (credNum == 1) {
            // exact match one credential
            FidoLogger.debug(TAG, "authenticatorPreAssertion for exact credential");
            AuthenticatorStore.RegistrationRecord rec = exacts.get(0);

            // load keypair from keystore
            Signature signature;

            try {
                // The credential id bytes are the UTF-8 alias written at registration, so decoding
                // them gives the keystore alias. InvalidKeyException becomes error 34.
                signature = CryptoHelper.getSignature(ByteUtils.toUtf8String(rec.credentialId));
            } catch (InvalidKeyException e) {
                FidoLogger.error(TAG, "InvalidKeyException:" + e.getMessage());
                throw new AuthenticatorException((byte) 34);
            }

            // signature
            byte[] challenge = req.clientDataHash;

            // Clearing first means only this assertion can be completed; a registration prepared
            // earlier is discarded.
            AuthenticatorCache.getInstance().clearObjects();
            AuthenticatorCache.getInstance().putObject(String.valueOf(challengeToLong(challenge)),
                    new Pair<String, Signature>(ByteUtils.toUtf8String(rec.credentialId), signature));

            ret.status = 0;
        }

        return ret;
    }

    /**
     * 重置
     */
    public void reset() {
        // Erases the store through eraseDatabase; the cached prepared operation is not cleared
        // here.
        FidoLogger.debug(TAG, "authenticatorReset start");
        store.eraseDatabase();
    }

    /**
     * 查询凭据
     * @param rpId rp id
     * @param page 分页
     * @return AuthenticatorGetCredentialResponse
     */
    public final AuthenticatorGetCredentialResponse queryCredentials(String rpId, int page) {
        // Returns one page of up to ten registrations for the rp id, with the total count in num.
        // Page p covers indices p*10 to p*10+9. With 25 registrations, page 2 yields indices 20–24
        // (five entries) and page 3 yields none, in which case credentials is left unset.
        AuthenticatorGetCredentialResponse ret = new AuthenticatorGetCredentialResponse();

        // get all registrations
        List<AuthenticatorStore.RegistrationRecord> regs = store.getRegistrations(rpId);
        ret.num = regs.size();

        // querying
        List<AuthenticatorStore.RegistrationRecord> subreg = new ArrayList<>();
        int start = page * 10;
        int end = (page + 1) * 10;
        for (int i = start; i < end && i < regs.size(); i++) {
            subreg.add(regs.get(i));
        }
        FidoLogger.debug(TAG,"queryCredential size="+subreg.size());

        // make response
        if (subreg.size() > 0) {
            ret.credentials = new ArrayList<>();

            for (AuthenticatorStore.RegistrationRecord rec : subreg) {
                GetCredentialObject co = new GetCredentialObject();
                co.credentialID = rec.credentialId;
                co.rpID = ByteUtils.toUtf8Bytes(rec.rpId);
                co.timeStamp = (int) rec.timeStamp;

                // displayName is filled only when the record carries a user.
                if (rec.user != null) {
                    co.displayName = ByteUtils.toUtf8Bytes(rec.user.displayName);
                }

                ret.credentials.add(co);
            }
        }

        return ret;
    }

    /**
     * 转换challenge
     * @param challenge challenge
     * @return 转换后的challenge
     */
    public final long challengeToLong(byte[] challenge) {
        // Reads the first eight bytes big-endian into a long and ignores the rest. Bytes 00 00 00
        // 00 00 00 01 02 give 258, and a first byte of 0x80 or more gives a negative value. Null
        // returns 0; an array shorter than eight bytes throws ArrayIndexOutOfBoundsException. Two
        // hashes that share their first eight bytes map to the same cache key.
        if (challenge == null) {
            return 0;
        }

        long resultLong = 0;

        for (int i = 0; i < 8; i++) {
            resultLong = resultLong << 8;
            // Masking with 0xff stops a negative byte such as 0xFF from sign-extending and setting
            // every upper bit.
            resultLong = resultLong | (((int) challenge[i]) & 0xff);
        }

        FidoLogger.debug(TAG, "challenge2long resultLong:" + resultLong);

        return resultLong;
    }

    /**
     * 构造GMSupports
     * @return GMSupports
     */
    public GMSupports buildGmSupports(){
        // Formats the 16-byte aaguid as a lower-case UUID string in 8-4-4-4-12 hex groups and maps
        // it to 81 in a GMSupports object. A null aaguid or any other length returns null.
        byte[] aaguid = info.aaguid;
        if(aaguid==null||aaguid.length!=16){
            return null;
        }
        String aaguidUuid = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                aaguid[0], aaguid[1], aaguid[2], aaguid[3],
                aaguid[4], aaguid[5], aaguid[6], aaguid[7],
                aaguid[8], aaguid[9], aaguid[10], aaguid[11],
                aaguid[12], aaguid[13], aaguid[14], aaguid[15]);
        HashMap<String, Integer> supportedCurves = new HashMap<>();
        supportedCurves.put(aaguidUuid, 81);
        return new GMSupports(supportedCurves);
    }

    /**
     * 提取bioId
     * @param requestExtensions 扩展
     * @return bioId
     */
    public final byte[] extractBioId(Map requestExtensions) {
        // Returns the bioId entry only when it is a byte array; a missing key or another type
        // gives null, which leaves uvi out of the extensions.
        if (requestExtensions.containsKey("bioId")){
            Object obj = requestExtensions.get("bioId");
            if(obj instanceof byte[]){
                byte[] bioId = (byte[]) obj;
                FidoLogger.debug(TAG,"EXTENSION_BIO_ID="+ ByteUtils.toHex(bioId));
                return bioId;
            }
        }
        return null;
    }


    /**
     * 初始化鉴权器信息
     */
    public final void initAuthenticatorInfo() {
        // Copies configuration values into info; the constructor runs this before anything reads
        // info. The aaguid comes from config.getChallenge().
        this.info = new AuthenticatorInfo();
        this.info.aaguid = config.getChallenge();
        this.info.alg = config.getAlgorithm();
        this.info.rk = config.isRequired();
        this.info.uv = config.isUserVerified();
    }

    /**
     * 生成ANDROID KEY关认
     * @param signature 密钥
     * @param attObj 认证数据
     * @param cacheKey 缓存key
     * @param dataToBeSigned 待签名数据
     * @param rpId rpId
     * @throws AuthenticatorException 鉴权器异常
     */
    public final void makeAndroidKeyAttestation(Signature signature, AttestationObject attObj,
                                           String cacheKey, byte[] dataToBeSigned, String rpId)
            throws AuthenticatorException {
        // attestation cert chain
        String ret;
        // fmt is set before anything can fail, so after an exception the caller must overwrite it,
        // as makeCredential does through makeNoneAttestation.
        attObj.fmt = "android-key";
        // The result is read as a JSON array of Base64 certificate strings, decoded into x5c in
        // order. The result "a" is treated as failure and reported as error 127.
        ret = CryptoHelper.getAttestation(cacheKey);

        if ("a".equals(ret)) {
            FidoLogger.error(TAG, "get attestation failed!");
            throw new AuthenticatorException((byte) 127);
        }

        // decode certs from base64 to binary
        try {
            JSONArray arr = new JSONArray(ret);
            List<byte[]> x5c = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                x5c.add(Base64.decode(arr.getString(i), android.util.Base64.DEFAULT));
            }

            // signature
            byte[] signatureBytes = CryptoHelper.sign(signature, dataToBeSigned);
            // The Signature comes from the cache already bound to this credential's key, so the
            // statement is signed with the credential key over authData followed by
            // clientDataHash. A null result is error 34.
            if (signatureBytes == null) {
                FidoLogger.debug(TAG, "makeAndroidKeyAttestation sign failed");
                throw new AuthenticatorException((byte) 34);
            }

            AndroidKeyAttestationStatement attStmt = new AndroidKeyAttestationStatement(Algorithm.ES256, signatureBytes, x5c);
            attObj.attStmt = attStmt;
        } catch (JSONException ex) {
            // A malformed JSON array or a non-string element becomes error 127.
            throw new AuthenticatorException((byte) 127);
        }
    }

    /**
     * 生成NONE关认
     * @param attObj 认证数据
     */
    public final void makeNoneAttestation(AttestationObject attObj) {
        // Overwrites any fmt and statement set earlier, which makes it the fallback after a failed
        // android-key attempt.
        attObj.fmt = "none";
        attObj.attStmt = new NoneAttestationStatement();
    }

    /**
     * 是否检查支持
     * @param rpId rpId
     * @return 是否检查支持
     */
    public final boolean checkSupport(String rpId) {
        // Matches only this exact string; a null rp id returns true.
        if (rpId != null && rpId.equals("com.fido2.checksupport")) {
            FidoLogger.debug(TAG,"check support");
            return false;
        }
        return true;
    }

    /**
     * 用户是否存在
     * @return 用户是否存在
     */
    public final boolean isUserPresent() {
        // Returns a constant true, so the 0x01 and 0x04 bits are set in every flags byte built
        // here.
        return true;
    }

    /**
     * 构造扩展
     * @param requestExtensions 请求扩展
     * @param bioId 生物标识
     * @param credentialId 凭据ID
     * @return 扩展
     */
    public byte[] buildExtensions(Map requestExtensions, byte[] bioId, byte[] credentialId) {
        GMSupports gmSupports;
        // Builds the CBOR extension block. GMSupports is always added. uvi is added as the SHA-256
        // of bioId followed by credentialId when the request's uvi entry is Boolean true and both
        // inputs are non-empty. A non-Boolean uvi counts as false, and a hashing failure leaves
        // uvi out.
        Extensions extensions = new Extensions();
        extensions.extensions=new HashMap<>();
        gmSupports = buildGmSupports();
        extensions.extensions.put("GMSupports", gmSupports.encode());
        FidoLogger.debug(TAG,"extensions:"+requestExtensions.keySet());
        if (requestExtensions.containsKey("uvi")){
            Object obj = requestExtensions.get("uvi");
            boolean uvi = (obj instanceof Boolean) ? (Boolean) obj : false;
            if(uvi){
                if(bioId!=null&&bioId.length>0&&credentialId!=null && credentialId.length>0){
                    byte[] buf = ByteUtils.concat(bioId,credentialId);
                    try {
                        // A 4-byte bioId and a 36-byte UUID credential id give a 40-byte buffer,
                        // hashed to a 32-byte uvi value.
                        byte[] digest = sha256(buf);
                        FidoLogger.debug(TAG,"uvi:"+ByteUtils.toHex(digest));
                        extensions.extensions.put("uvi", digest);
                    } catch (AuthenticatorException e) {

                    }
                }
            }
        }
        // An empty map yields null rather than an encoded empty block, which keeps the 0x80 flag
        // clear in callers.
        if(extensions.extensions.size()>0) {
            return extensions.encode();
        }else {
            return null;
        }
    }

    /**
     * SHA-256
     * @param data 数据
     * @return 哈希
     * @throws AuthenticatorException 鉴权器异常
     */
    public final byte[] sha256(byte[] data) throws AuthenticatorException {
        byte[] digest;
        try {
            // NoSuchAlgorithmException is converted to error 127, so callers handle only
            // AuthenticatorException.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest  = md.digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticatorException((byte) 127);
        }
        return digest;
    }
}
