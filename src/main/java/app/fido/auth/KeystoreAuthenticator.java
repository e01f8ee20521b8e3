/*
 * Runs registration and assertion through a keystore-backed service (akService), while biometric
 * matching goes through the matcher with the TEE transport (device) as host. Registration records
 * biometrics, sends a prepare command, matches, and merges the match's uvt and bioId into the
 * extensions before sending make-credential. Assertion sends a pre-assertion command, matches,
 * merges and sends get-assertion. queryCredentials fills the shared matchedCredentials list, and
 * execAuthenticate requires that list to be non-empty. A request whose rpId is the support-probe
 * value skips biometrics, is reported unavailable and gets no matcher type.
 */
package app.fido.auth;

import co.nstant.in.cbor.CborException;

import analytics.TrackHelper;

import app.util.ByteUtils;
import app.util.FidoLogger;

import com.garletra.fido2.transport.AbstractReeTransport;
import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.Operation;
import com.garletra.fido2.client.logical.transport.local.BiometricData;
import com.garletra.fido2.client.logical.transport.local.BiometricResult;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyCreationData;
import com.garletra.fido2.client.logical.transport.local.SafetyKeyRequestData;
import com.garletra.fido2.param.authenticator.AuthenticatorCache;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.client.ExtensionsUtil;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

public class KeystoreAuthenticator extends BaseAuthenticator {

    /**
     * Every command built in this class is sent here; device only hosts the matcher, supplies the
     * SDK version and resolves aaguids.
     */
    public AbstractReeTransport akService;


    public KeystoreAuthenticator(AbstractTeeTransport device, AbstractReeTransport akService, Object request,TrackHelper trackHelper) {
        super(device, request,trackHelper);
        this.akService = akService;
    }

    /**
     * Sends the pre-make-credential command and decodes the reply as a get-assertion response only
     * to read its status byte. An undecodable reply becomes AkException 16, and a non-zero status
     * becomes AkException with fromBcd(status) + 256; success returns nothing.
     */
    @SneakyThrows
    public final void sendPrepareRegister(final AuthenticatorMakeCredentialRequest request) {
        final byte[] command = Command.combine(targetAk, Command.COMMAND_PRE_MAKE_CREDENTIAL, request.encode());
        final byte[] rawResult = akService.sendData(command);
        final AuthenticatorGetAssertionResponse result = new AuthenticatorGetAssertionResponse();

        try {
            result.decode(rawResult);
        } catch (final CborException e) {
            throw new AkException((byte) 16, e.toString());
        }

        final byte status = result.status;

        if (status != 0) {
            throw new AkException(ByteUtils.fromBcd(status) + 256);
        }
    }

    /**
     * Keeps only the keys that akService's GetInfo lists as supported, then adds sysTime, uvt and
     * bioId. When info is null or lists no extensions, every incoming key is dropped. The given
     * map is changed in place and returned, or a new HashMap is used when it is null.
     */
    public Map mergeExtensions(Map extensions, byte[] uvt, byte[] bioId) {
        if(extensions == null ){
            extensions = new HashMap();
        }
        GetInfoObject info = akService.getAuthenticatorInfo();

        if( info != null && info.extensions != null && !info.extensions.isEmpty()){
            List<String> removeKey = new ArrayList<>();

            // Keys are gathered first and removed in a second loop, because removing through the
            // map while iterating its keySet would throw ConcurrentModificationException; a
            // non-String key fails the cast with ClassCastException.
            for (Object key : extensions.keySet()) {
                if (!info.extensions.contains(key)) {
                    removeKey.add((String)key);
                }
            }
            FidoLogger.warn("KeystoreAuthenticator","putAkExtensions remove:"+ Arrays.toString(removeKey.toArray()));
            for (String key : removeKey) {
                extensions.remove(key);
            }
        }else{
            FidoLogger.warn("KeystoreAuthenticator","putAkExtensions remove all");

            //清除所有
            extensions.clear();
        }
        // sysTime is added after filtering, so it is present whatever GetInfo reports; it is epoch
        // seconds cast to int, for example 5000 ms gives 5.
        extensions.put("sysTime",((int)(System.currentTimeMillis() / 1000)));

        FidoLogger.debug("KeystoreAuthenticator","UVT length:"+ (uvt == null ? 0 : uvt.length));
        // A null or empty uvt leaves the key absent, and the same holds for bioId below.
        if ( uvt != null && uvt.length > 0)  {
            extensions.put("uvt",uvt);
        }

        if ( bioId != null) {
            FidoLogger.debug("KeystoreAuthenticator","BioId length:"+ bioId.length);
        }

        if ( bioId != null && bioId.length > 0 )  {
            extensions.put("bioId", bioId);
        }
        return extensions;
    }

    /**
     * The probe's extensions: only sysTime, and uvt when there is one.
     */
    public Map putSysTime(Map extensions, byte[] uvt) {
        // Unlike mergeExtensions, this keeps every existing key and never consults GetInfo; it
        // only adds or overwrites sysTime and uvt.
        if (extensions == null) {
            extensions = new HashMap();
        }
        extensions.put("sysTime", ((int) (System.currentTimeMillis() / 1000)));
        if (uvt != null && uvt.length > 0) {
            extensions.put("uvt", uvt);
        }
        return extensions;
    }

    /**
     * True only when the rpId equals the probe value; request types other than the two options
     * classes give false.
     */
    public final boolean isCheckSupport(){
        // 检测设备是否支持 FIDO2 的请求
        String rpId = null;
        if ( request instanceof PublicKeyCredentialCreationOptions ) {
            rpId = ((PublicKeyCredentialCreationOptions) request).getRp().id;
        } else if ( request instanceof PublicKeyCredentialRequestOptions ) {
            rpId = ((PublicKeyCredentialRequestOptions) request).getRpId();
        }
        if("com.fido2.checksupport".equals(rpId)){
            return true;
        }
        return false;
    }

    @Override
    @SneakyThrows
    public byte[] execAuthenticate(AuthenticatorGetAssertionRequest request) {
        super.execAuthenticate(request);
        FidoLogger.info("KeystoreAuthenticator", "execAuthenticate");

        // An empty list means queryCredentials found nothing or has not run; AkException 46 is
        // thrown before any command is sent.
        if (matchedCredentials == null || matchedCredentials.isEmpty()) {
            // 没有匹配到认证密钥
            throw new AkException((byte) 46);
        }
        String rpId = request.rpId;
        // The result of comparing the allowList with the matched credentials is passed as the
        // user-verification flag in the request data.
        boolean isUserVerif = allCredentialsMatch(request.allowList, matchedCredentials);
        matcher.setTransportHost(device);
        matcher.setRequestData(new SafetyKeyRequestData(rpId, null, isUserVerif, null));

        try {

            // The pre-assertion must succeed first; a non-zero status throws here, so the
            // biometric match never starts.
            sendPreAuthenticate(request);
            final byte[] clientDataHash = request.clientDataHash;
            // The transaction text and the fastPay flag are read from getExtensions2, not from
            // request.extensions.
            String serverUV = ExtensionsUtil.getTransactionText(getExtensions2());
            boolean fastPay = "fastPay".equals(ExtensionsUtil.getAdditional(getExtensions2()));
            BiometricData data = new BiometricData(Operation.SIGN, device.getFidoSdkVersion(), matcherType, false, rpId, null, null, clientDataHash,
                    serverUV, null,fastPay);
            TrackHelper.startMatcher(session);
            BiometricResult biometricResult = matcher.matchBiometric(data);
            TrackHelper.endMatcher(session);
            TrackHelper.startSendData(session);
            // The merge happens after matching so that the uvt and bioId from this match go into
            // the encoded command.
            request.extensions = mergeExtensions(request.extensions,biometricResult.uvt,biometricResult.bioId);
            final byte[] command = Command.combine(targetAk, Command.COMMAND_GET_ASSERTION, request.encode());
            byte[] result =  akService.sendData(command);
            TrackHelper.endSendData(session);
            return result;
        }  catch (AkException e) {
            throw e;
        }catch (CborException e) {
            throw e;
        }catch (Exception e) {
            throw e;
        } finally {
            AuthenticatorCache.getInstance().clearObjects();
        }
    }

    @Override
    public byte[] execDelete(AuthenticatorDeleteCredentialRequest request) throws CborException {
        // Unlike the exec paths, delete does not clear AuthenticatorCache and returns the raw
        // reply without checking its status.
        FidoLogger.info("KeystoreAuthenticator", "execDelete: targetAK=" + targetAk);
        checkTargetAk();
        byte[] command = Command.combine(targetAk, Command.COMMAND_DELETE_CREDENTIAL, request.encode());
        return akService.sendData(command);
    }

    @Override
    @SneakyThrows
    public byte[] execRegister(AuthenticatorMakeCredentialRequest request) {
        super.execRegister(request);
        FidoLogger.info("KeystoreAuthenticator", "execRegister");
        final PublicKeyCredentialRpEntity rp = request.rp;
        final String rpId = rp.id;
        final String rpName = rp.name;
        final String userName = request.user.displayName;
        try {
            // The probe rpId skips recordBiometrics and the biometric match. Its extensions go through
            // putSysTime instead of mergeExtensions, so no uvt or bioId is added and no keys are
            // filtered here.
            if(!isCheckSupport()){
                // prepare biometric data
                final byte[] clientDataHash = request.clientDataHash;
                // fastPay is true only when the additional value equals the exact string
                // "fastPay"; any other value, including null, gives false.
                boolean fastPay = "fastPay".equals(ExtensionsUtil.getAdditional(getExtensions2()));
                BiometricData data = new BiometricData(Operation.REG, device.getFidoSdkVersion(), matcherType, false,
                        rpId, rpName, userName, clientDataHash, null, null,fastPay);

                matcher.setTransportHost(device);
                matcher.setCreationData( new SafetyKeyCreationData(rpId, rpName, userName, null));
                // recordBiometrics runs before the prepare-register command, and match only after it
                // succeeds.
                matcher.recordBiometrics(data);
                sendPrepareRegister(request);

                TrackHelper.startMatcher(session);
                BiometricResult biometricResult = matcher.matchBiometric(data);
                TrackHelper.endMatcher(session);
                request.extensions = mergeExtensions(request.extensions,biometricResult.uvt,biometricResult.bioId);
            }else{
                // In the probe path the prepare command still runs, and putSysTime gets a null
                // uvt, so only sysTime is added.
                sendPrepareRegister(request);
                request.extensions = putSysTime(request.extensions,null);
            }
            TrackHelper.startSendData(session);
            final byte[] command = Command.combine(targetAk, Command.COMMAND_MAKE_CREDENTIAL, request.encode());
            byte[] result =  akService.sendData(command);
            TrackHelper.endSendData(session);

            return result;
        } catch (AkException e) {
            throw e;
        }catch (CborException e) {
            throw e;
        }catch (Exception e) {
            throw e;
        } finally {
            // Both the biometric path and the probe path clear the cache here, whether or not the
            // send succeeded.
            AuthenticatorCache.getInstance().clearObjects();
        }
    }

    @Override
    public MatcherType toMatcherType(final byte ak) {
        // The probe check comes before the index check; otherwise only index 81 yields FINGER_KS,
        // and any other index yields null.
        if(isCheckSupport()){
            return null;
        }
        if (ak == 81) {
            FidoLogger.info("KeystoreAuthenticator", "getMatcherType FINGER");
            return MatcherType.FINGER_KS;
        }
        return null;
    }

    @Override
    public String getName() {
        return "KeystoreAuthenticator";
    }

    @Override
    public boolean isTeAvailable() {
        // -1 means no target index was selected; otherwise availability depends only on the
        // request's accept-keystore extension.
        if (targetAk == -1) {
            return false;
        }
        //根据扩展参数来判断是否使用keystore服务
        return isAcceptKeystore(request);
    }

    @Override
    public boolean isAvailable() {
        if(isCheckSupport()){
            return false;
        }
        return super.isAvailable();
    }

    @Override
    public List queryCredentials(final AuthenticatorGetCredentialRequest request) throws CborException, AkException {
        FidoLogger.info("KeystoreAuthenticator", "queryCredentials");
        // A new list replaces the previous query's result at the start, so earlier matches are
        // gone even if this call then throws.
        matchedCredentials = new ArrayList<>();
        List<GetCredentialObject> credentials = new ArrayList<>();
        final byte[] command = Command.combine(targetAk, Command.COMMAND_GET_CREDENTIAL, request.encode());
        byte[] rawResult = akService.sendData(command);
        AuthenticatorGetCredentialResponse response = new AuthenticatorGetCredentialResponse();
        response.decode(rawResult);

        byte status = response.status;

        // Status 46 or a zero count returns the empty list before the general status check, so 46
        // is not treated as an error here.
        if (status == 46 || (response.num == 0)) {
            FidoLogger.warn("KeystoreAuthenticator", "queryCredentials is empty");
            return matchedCredentials;
        }

        if (status != 0) {
            throw new AkException(ByteUtils.fromBcd(status) + 256);
        }

        if (response.credentials != null) {
            credentials.addAll(response.credentials);
        }

        // 每次最多返回 10 个，剩余的继续查询
        for (int remaining = response.num; (remaining -= 10) > 0; ) {

            // The loop subtracts 10 before each test, giving one follow-up per further batch of
            // 10: num 25 → 15, 5 → two calls; num 10 → 0 → none. Each call re-sends the same
            // encoded request.
            final byte[] nextCommand = Command.combine(targetAk, Command.COMMAND_GET_NEXT_CREDENTIAL, request.encode());
            byte[] nextRawResult = akService.sendData(nextCommand);
            AuthenticatorGetCredentialResponse nextResponse = new AuthenticatorGetCredentialResponse();
            nextResponse.decode(nextRawResult);

            // Here any non-zero status, 46 included, throws.
            if (nextResponse.status != 0) {
                throw new AkException(ByteUtils.fromBcd(nextResponse.status) + 256);
            }

            if (nextResponse.credentials != null) {
                credentials.addAll(nextResponse.credentials);
            }
        }

        //没有限制的时候，默认全部匹配
        if(request.credentials != null && request.credentials.size() > 0 ){
            // Matching by credential id takes priority over userId, and matching all is the
            // fallback. Request ids form the outer loop, so results follow the request order, and
            // a repeated id adds the same credential twice.
            FidoLogger.info("KeystoreAuthenticator", "queryCredentials match credentials");
            //根据对应的credentialId匹配
            for(byte[] credId : request.credentials){
                for(GetCredentialObject getCred: credentials){
                    if(ByteUtils.arraysEqual(credId, getCred.credentialID)){
                        matchedCredentials.add(getCred);
                    }
                }
            }
        } else if(request.userId != null && request.userId.length > 0){
            FidoLogger.info("KeystoreAuthenticator", "queryCredentials match user");
            // Credentials are compared by exact userId bytes; a null userId on a stored credential
            // simply fails to match.
            for(GetCredentialObject credential : credentials){
                if (ByteUtils.arraysEqual(credential.userId, request.userId)) {
                    matchedCredentials.add(credential);
                }
            }
        }else{
            FidoLogger.info("KeystoreAuthenticator", "queryCredentials match all");
            matchedCredentials.addAll(credentials);
        }

        FidoLogger.info("KeystoreAuthenticator", "queryCredentials end:"+matchedCredentials.size());
        return matchedCredentials;
    }


    @Override
    public byte mapAkIndex(int ak) {
        if(ak == 81){
            return 81;
        }

        return -1;
    }

    @Override
    public byte detectTargetAk(Map extensions) {

        // With an aaguid array, 81 is chosen only if the first entry that resolves to any matcher
        // type resolves to FINGER_KS; an earlier non-fingerprint type gives -1. Without an array,
        // 81 is the default.
        Object[] aaguidlist = ExtensionsUtil.getAaguidArray(extensions);
        if(aaguidlist != null){
            FidoLogger.info("KeystoreAuthenticator", "targetAk aaguid");
            MatcherType type = aaguidToMatcherType(aaguidlist);
            return MatcherType.FINGER_KS == type ? (byte) 81 : (byte) -1;
        }
        FidoLogger.debug("KeystoreAuthenticator", "extensionAaguid is null");
        return 81;
    }

    /**
     * Each String entry is parsed as a UUID, and its 128 bits are written big-endian into 16 bytes
     * that device.aaguidMatcher looks up as a String. Non-strings and unparsable entries are
     * skipped; the first non-null type wins, and null means none matched.
     */
    public final MatcherType aaguidToMatcherType(Object[] arrayObj) {
        FidoLogger.error("KeystoreAuthenticator", "aaguidToStr: " + Arrays.toString(arrayObj));
        if(arrayObj != null && arrayObj.length != 0){
            for(Object obj : arrayObj){
                if(!(obj instanceof String)){
                    FidoLogger.warn("KeystoreAuthenticator", "aaguidToStr: continue "+obj);
                    continue;
                }
                try{
                    ByteBuffer bytes = ByteBuffer.allocate(16);
                    UUID aaguid = UUID.fromString((String) obj);
                    bytes.putLong(aaguid.getMostSignificantBits());
                    bytes.putLong(aaguid.getLeastSignificantBits());
                    // new String uses the platform default charset, so the lookup key depends on
                    // how that charset decodes these raw bytes.
                    String str = new String(bytes.array());
                    MatcherType type = device.aaguidMatcher(str);
                    FidoLogger.debug("KeystoreAuthenticator", "aaguidStr="+str+",matcherType="+type);
                    if(type != null){
                        return type;
                    }
                }catch(Exception e){
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Only a Boolean true enables the keystore; a missing map, a missing key or a non-Boolean
     * value such as the string "true" all give false.
     */
    public final boolean isAcceptKeystore(Object request) {
        Map map = null;
        if ( request instanceof PublicKeyCredentialCreationOptions ) {
            map = ((PublicKeyCredentialCreationOptions) request).getExtensions();
        }
        if ( request instanceof PublicKeyCredentialRequestOptions ) {
            map = ((PublicKeyCredentialRequestOptions) request).getExtensions();
        }

        if ((map != null)) {
            FidoLogger.debug("KeystoreAuthenticator", "extensions:" + map.keySet().toString());
        } else {
            FidoLogger.debug("KeystoreAuthenticator", "extensions is null");
        }

        //不等于true的都认为是false
        if (map != null && map.containsKey("oplus_accept_ks")){
            Object value = map.get("oplus_accept_ks");
            if(value instanceof Boolean){
                return (boolean) value;
            }
        }
        return false;
    }

    /**
     * Uses the same decode and status handling as sendPrepareRegister, but sends the pre-assertion
     * command.
     */
    public final void sendPreAuthenticate(AuthenticatorGetAssertionRequest request) throws CborException, AkException {
        byte[] command = Command.combine(targetAk, Command.COMMAND_PRE_ASSERTION, request.encode());
        final byte[] rawResult = akService.sendData(command);
        final AuthenticatorGetAssertionResponse result = new AuthenticatorGetAssertionResponse();

        try {
            result.decode(rawResult);
        } catch (final CborException e) {
            throw new AkException((byte) 16, e.toString());
        }

        final byte status = result.status;

        if (status != 0) {
            throw new AkException(ByteUtils.fromBcd(status) + 256);
        }
    }
}
