/*
 * Selects one local authenticator per request and runs FIDO2 authenticator commands through it.
 * initRequest or initRequestHybrid picks the first authenticator whose isTeAvailable() is true
 * from a fixed order, and hasLocalAuth can replace that choice with the one holding a matching
 * credential; the choice lives in the volatile authenticator field. exec then sends register,
 * authenticate, credential list and delete to that authenticator, sends reset to every target, and
 * frames any other command as bytes for either the subclass's sendData or the keystore transport
 * loaded at construction. Until an init method or hasLocalAuth sets an authenticator, exec throws.
 */
package com.garletra.fido2.transport;

import android.content.Context;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.hand.LocalClassLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import analytics.TrackHelper;
import app.fido.auth.BaseAuthenticator;
import app.fido.auth.CertificateAuthenticator;
import app.fido.auth.DeviceKeyAuthenticator;
import app.fido.auth.DeviceKeyCertAuthenticator;
import app.fido.auth.KeystoreAuthenticator;
import app.fido.auth.OlderFido2Authenticator;
import app.fido.auth.PasskeyAuthenticator;
import app.fido.auth.SafetyKeyAuthenticator;
import fido.client.Fido2Cache;
import app.matcher.AbstractMatcher;
import fido.UiUtils;
import app.util.ByteUtils;
import app.util.FidoLogger;

public abstract class AbstractTeeTransport extends AbstractLocalTransport {
  private static final String TAG = "AbstractTeeTransport";
  /**
   * Loaded by name through LocalClassLoader; it receives every command whose target byte is 81,
   * plus the last step of a reset, and is handed to each KeystoreAuthenticator.
   */
  private final AbstractReeTransport ksTransport;
  /**
   * Set through setKsAccepted; only initRequestHybrid reads it, where it lets the keystore
   * authenticator be chosen even when isTeAvailable() is false.
   */
  private boolean mIsKsAccepted;
  private boolean mTeSupport = false;
  /**
   * Filled once from getMatcher() in the constructor; getNotSupportAk reads its INTERNAL entry to
   * check the sensor.
   */
  public final Map<MatcherType, AbstractMatcher> matcherMap;
  /**
   * Authenticator chosen for the current request; cleared by initRequest and initRequestHybrid,
   * replaced by hasLocalAuth on a match. Null makes exec throw and support, forceLocal and
   * isValidateFacet return false.
   */
  private volatile BaseAuthenticator authenticator;

  public AbstractTeeTransport(Context context){
    super(context);
    // getMatcher() and getTeSupportedStatus() are subclass overrides called while this constructor
    // runs, before the subclass's own field initializers and constructor body, so they must not
    // depend on subclass state.
    matcherMap = getMatcher();
    ksTransport = new LocalClassLoader(context).instanceClass("fido2KeystoreClass", AbstractReeTransport.class, context);
    FidoLogger.info(TAG,"AbstractTeeTransport: matcherMap="+((matcherMap == null) ? "null" : matcherMap.size()));
    mTeSupport = getTeSupportedStatus();
  }

  public MatcherType aaguidMatcher(String aaguid) {
    return null;
  }

  public abstract boolean getTeSupportedStatus();

  public abstract TeeVersion getTeeVersion();

  public abstract Map getMatcher();

  public abstract byte[] sendData(byte[] data);

  /**
   * Runs one command on the selected authenticator, bracketed by TrackHelper start and end events.
   * A CborException becomes an AkException with code 18; any other exception is tracked as a
   * failure and rethrown unchanged.
   */
  @Override
  public byte[] exec(byte command, Request req) throws AkException {
    FidoLogger.info(TAG,"exec");
    if (authenticator == null) {
      FidoLogger.error(TAG,"exec: authenticator is null");
      throw new AkException((byte) 1, "init authenticator is Null");
    }
    TrackHelper.startExec(eventListener, authenticator.getName(), command);
    try {
      byte[] result = null;
      // The four credential operations cast req to the matching request class, so a mismatched req
      // throws ClassCastException, which the generic catch tracks and rethrows.
      switch (command) {
        case Command.COMMAND_DELETE_CREDENTIAL:
          result = authenticator.execDelete((AuthenticatorDeleteCredentialRequest) req);
          break;
        case Command.COMMAND_GET_CREDENTIAL:
          result = authenticator.execGetCredentialList((AuthenticatorGetCredentialRequest) req);
          break;
        case Command.COMMAND_MAKE_CREDENTIAL:
          FidoLogger.info(TAG,"exec register");
          result = authenticator.execRegister((AuthenticatorMakeCredentialRequest) req);
          break;
        case Command.COMMAND_GET_ASSERTION:
          FidoLogger.info(TAG,"exec authenticate");
          result = authenticator.execAuthenticate((AuthenticatorGetAssertionRequest) req);
          break;
        case Command.COMMAND_RESET:
          FidoLogger.debug(TAG,"exec reset");
          // Send the reset to every local target, the keystore one last
          sendData(Command.combine((byte) 0, command));
          sendData(Command.combine((byte) 8, command));
          sendData(Command.combine((byte) 1, command));
          sendData(Command.combine((byte) 9, command));
          sendData(Command.combine((byte) 2, command));
          sendData(Command.combine((byte) 4, command));
          sendData(Command.combine((byte) 6, command));
          ksTransport.sendData(Command.combine((byte) 81, command));
          Fido2Cache.deleteLocalCache(mContext);
          // The sendData return values are not inspected, so the reply is always the single byte 0
          // unless one of the sends throws.
          result = new byte[]{0};
          break;
        default:
          FidoLogger.debug(TAG,"exec other");
          byte ak = authenticator.getTargetAk();
          // Framed by Command.combine from the authenticator's target byte and the command, adding
          // the encoded request only when req is non-null.
          byte[] cmdBytes = (req != null) ? Command.combine(ak, command, req.encode()) : Command.combine(ak, command);
          // Target 81 is the same byte used for the keystore reset and by
          // AbstractReeTransport.getAuthenticatorInfo, so it goes through ksTransport instead of
          // the subclass channel.
          if (ak == 81) {
            result = ksTransport.sendData(cmdBytes);
          } else {
            result = sendData(cmdBytes);
          }
          break;
      }
      TrackHelper.endExec(eventListener, true, "", command);
      return result;
    } catch (CborException e) {
      TrackHelper.endExec(eventListener, false, e.getMessage(), command);
      throw new AkException((byte) 18, e.getMessage());
    } catch (Exception e) {
      TrackHelper.endExec(eventListener, false, e.getMessage(), command);
      throw e;
    }
  }

  /**
   * Value captured once at construction; later changes in getTeSupportedStatus() are not seen.
   */
  public boolean isTeSupported(){
    return mTeSupport;
  }

  @Override
  public boolean support() {
    if (authenticator != null) {
      boolean valid = authenticator.isMatcherSupported();
      FidoLogger.info(TAG,"isAkSupport="+valid);
      return valid;
    } else {
      FidoLogger.warn(TAG,"support false");
      return false;
    }
  }

  @Override
  public final boolean forceLocal(){
    boolean forceLocal = (authenticator != null) && authenticator.isLocalOnly();
    FidoLogger.info(TAG,"forceLocal "+forceLocal);
    return forceLocal;
  }

  @Override
  public BaseAuthenticator getAuthenticator() {
    return authenticator;
  }

  @Override
  public AuthenticatorTransport[] getTransports() {
    if (authenticator != null) {
      return authenticator.getTransports();
    }
    return null;
  }

  /**
   * Looks for a local credential for the pending assertion and, on success, makes the
   * authenticator holding it the selected one. Returns false for request types other than the two
   * handled, when nothing matches, or when the custom or passkey query throws; in each of these
   * cases the previously selected authenticator stays in place.
   */
  @Override
  public final boolean hasLocalAuth() {
    String rpId;
    List<PublicKeyCredentialDescriptor> allows;
    boolean isDiscoverCredential;
    if (mRequestOptions instanceof PublicKeyCredentialRequestOptions) {
      rpId = ((PublicKeyCredentialRequestOptions) mRequestOptions).getRpId();
      allows = ((PublicKeyCredentialRequestOptions) mRequestOptions).getAllowList();
    } else if (mRequestOptions instanceof AuthenticatorGetAssertionRequest) {
      rpId = ((AuthenticatorGetAssertionRequest) mRequestOptions).rpId;
      allows = ((AuthenticatorGetAssertionRequest) mRequestOptions).allowList;
    } else {
      FidoLogger.error(TAG,"hasLocalAuth unknown request");
      return false;
    }
    // A null or empty allow list means a discoverable-credential lookup; the request then carries
    // only the rpId, with credentials left unset.
    isDiscoverCredential = allows == null || allows.isEmpty();
    FidoLogger.info(TAG, "hasLocalAuth: isDiscoverCredential=" + isDiscoverCredential);

    try {
      AuthenticatorGetCredentialRequest getRequest = new AuthenticatorGetCredentialRequest();
      getRequest.rpId = rpId;
      if (!isDiscoverCredential) {
        getRequest.credentials = new ArrayList<>();
        for (PublicKeyCredentialDescriptor descriptor : allows) {
          getRequest.credentials.add(descriptor.id);
        }
      }
      // The custom authenticator is asked first and wins on any non-empty result, without checking
      // the returned ids against the allow list, in both discoverable and allow-list modes.
      BaseAuthenticator customAk = getCustomAuthenticator(mRequestOptions, eventListener);
      if (customAk != null && customAk.isTeAvailable()) {
        FidoLogger.info(TAG,"hasLocalAuth: customAk");
        List<GetCredentialObject> credentials = customAk.queryCredentials(getRequest);
        if (credentials != null && !credentials.isEmpty()) {
          authenticator = customAk;
          return true;
        }
      }

      BaseAuthenticator passkeyAk = null;
      List<GetCredentialObject> passkeyCredentials = null;
      // Its query runs only when the passkey authenticator is available; otherwise
      // passkeyCredentials stays null and can't match below. An AkException here, unlike in
      // queryOrNull, ends the whole search.
      passkeyAk = new PasskeyAuthenticator(this, mRequestOptions, eventListener);
      if (passkeyAk.isTeAvailable()) {
        passkeyCredentials = passkeyAk.queryCredentials(getRequest);
      }

      // Discoverable credentials are only looked up with the passkey authenticator
      if (isDiscoverCredential) {
        if (passkeyCredentials != null && !passkeyCredentials.isEmpty()) {
          FidoLogger.info(TAG,"hasLocalAuth: passkeyAk");
          authenticator = passkeyAk;
          return true;
        }
        return false;
      }

      // The remaining three are queried without an isTeAvailable() check, and all three queries
      // run before any result is compared.
      BaseAuthenticator safetyKeyAk = new SafetyKeyAuthenticator(this, mRequestOptions, eventListener);
      List<GetCredentialObject> safetyKeyCredentials = queryOrNull(safetyKeyAk, getRequest);

      BaseAuthenticator fido2Ak = new OlderFido2Authenticator(this, mRequestOptions, eventListener);
      List<GetCredentialObject> fido2Credentials = queryOrNull(fido2Ak, getRequest);

      BaseAuthenticator ksAk = new KeystoreAuthenticator(this, ksTransport, mRequestOptions, eventListener);
      List<GetCredentialObject> ksCredentials = queryOrNull(ksAk, getRequest);

      // Allow-list order decides first, then a fixed priority of passkey, safety key, older FIDO2
      // and keystore within one descriptor. Example: with allows [A, B], the keystore holding A
      // and the passkey holding B, descriptor A is checked first and the keystore authenticator is
      // chosen.
      for (PublicKeyCredentialDescriptor descriptor : allows) {
        if (containsCredentialId(descriptor, passkeyCredentials)) {
          FidoLogger.info(TAG,"hasLocalAuth: passkeyAk");
          authenticator = passkeyAk;
          return true;
        }
        if (containsCredentialId(descriptor, safetyKeyCredentials)) {
          FidoLogger.info(TAG,"hasLocalAuth: safetyKeyAk");
          authenticator = safetyKeyAk;
          return true;
        }
        if (containsCredentialId(descriptor, fido2Credentials)) {
          FidoLogger.info(TAG,"hasLocalAuth: olderFido2Ak");
          authenticator = fido2Ak;
          return true;
        }
        if (containsCredentialId(descriptor, ksCredentials)) {
          FidoLogger.info(TAG,"hasLocalAuth: keystoreAk");
          authenticator = ksAk;
          return true;
        }
      }
    } catch (AkException | CborException e) {
      FidoLogger.error(TAG,"hasLocalAuth: query failed " + e.getMessage());
    }
    FidoLogger.info(TAG,"hasLocalAuth: not fond");
    return false;
  }

  // One authenticator's failed query leaves the others' matches standing.
  private List<GetCredentialObject> queryOrNull(BaseAuthenticator ak, AuthenticatorGetCredentialRequest request) throws CborException {
    try {
      return ak.queryCredentials(request);
    } catch (AkException e) {
      FidoLogger.error(TAG,"hasLocalAuth: query failed " + e.getMessage());
      return null;
    }
  }

  /**
   * Only a selected DeviceKeyAuthenticator yields a list; it merges the subclass's notSupportAk()
   * bytes with the byte 0x0F, which is added when the passkey helper can't be loaded or reports
   * the device unsupported, or when the INTERNAL matcher has no sensor on a tablet.
   */
  @Override
  public final byte[] getNotSupportAk() {
    if (!(authenticator instanceof DeviceKeyAuthenticator)) {
      return null;
    }

    byte[] notSupportKeys = notSupportAk();
    byte[] deviceKeyNotSupport = null;
    AbstractPasskeyHand passkeyHand = new LocalClassLoader(mContext).instanceClass("fido2PasskeyClass", AbstractPasskeyHand.class, mContext);
    // Short-circuit order matters: the matcher map is consulted only after passkeyHand has loaded
    // and reported support, and it then needs an INTERNAL entry.
    if (passkeyHand == null || !passkeyHand.isDeviceSupported(mContext) || (!matcherMap.get(MatcherType.INTERNAL).isSensorAvailable() && UiUtils.tablet)) {
      deviceKeyNotSupport = new byte[]{(byte) (0x0F)};
    }
    // Null means nothing to report; when both parts exist the subclass bytes come first. Example:
    // notSupportAk() returning {0x02} on an unsupported device gives {0x02, 0x0F}.
    if (notSupportKeys == null && deviceKeyNotSupport == null) {
      return null;
    }
    if (notSupportKeys == null) {
      return deviceKeyNotSupport;
    }
    if (deviceKeyNotSupport == null) {
      return notSupportKeys;
    }
    return ByteUtils.concat(notSupportKeys, deviceKeyNotSupport);
  }

  /**
   * Must be called before initRequestHybrid to affect it; initRequest ignores the flag.
   */
  @Override
  public void setKsAccepted(boolean accepted) {
    mIsKsAccepted = accepted;
  }

  /**
   * Hook for subclasses; the default null adds nothing in getNotSupportAk.
   */
  public byte[] notSupportAk() {
    return null;
  }

  /**
   * May return null; initRequest and hasLocalAuth both check for that before use.
   */
  public abstract BaseAuthenticator getCustomAuthenticator(Object request, TrackHelper trackHelper);

  @Override
  public void stop() {
  }

  /**
   * Picks the first available authenticator in a fixed order. The two device-key kinds and the
   * certificate kind are tried for any request; a PublicKeyCredentialRequestOptions request stops
   * after them, leaving the selection null for hasLocalAuth to fill. Other requests go on to
   * custom, older FIDO2, passkey, safety key and keystore.
   */
  @Override
  public final void initRequest(RequestOptions requestOptions, int responseType, TrackHelper trackHelper) {
    super.initRequest(requestOptions, responseType, trackHelper);
    // Cleared first so a previous request's authenticator never carries over, including when
    // nothing is found.
    this.authenticator = null;
    // This local variable shadows the field, which is why each selection is written through
    // this.authenticator.
    BaseAuthenticator authenticator = new DeviceKeyCertAuthenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: device key cert");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new DeviceKeyAuthenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: device key");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new CertificateAuthenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: Certificate");
      this.authenticator = authenticator;
      return;
    }
    if (requestOptions instanceof PublicKeyCredentialRequestOptions) {
      FidoLogger.info(TAG,"initRequest: PublicKeyCredentialRequestOptions");
      return;
    }
    authenticator = getCustomAuthenticator(requestOptions, eventListener);
    if (authenticator != null && authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: CustomAuthenticator");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new OlderFido2Authenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: OlderFido2Authenticator");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new PasskeyAuthenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: PasskeyAuthenticator");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new SafetyKeyAuthenticator(this, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: SafetyKeyAuthenticator");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new KeystoreAuthenticator(this, ksTransport, requestOptions, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: KeystoreAuthenticator");
      this.authenticator = authenticator;
      return;
    }
    FidoLogger.error(TAG,"initRequest: Null");
  }

  /**
   * True only when an authenticator is selected and reports itself available.
   */
  @Override
  public final boolean isValidateFacet() {
    return (authenticator != null) && authenticator.isAvailable();
  }

  /**
   * First-available selection for hybrid requests: assertion requests get no authenticator here,
   * and the order is passkey, safety key, older FIDO2, then keystore. Every path sets the field,
   * to null for assertions or when nothing fits.
   */
  @Override
  public final void initRequestHybrid(Request request, TrackHelper trackHelper) {
    super.initRequestHybrid(request, trackHelper);
    if (request instanceof AuthenticatorGetAssertionRequest) {
      FidoLogger.info(TAG,"initRequestHybrid: AuthenticatorGetAssertionRequest");
      this.authenticator = null;
      return;
    }
    BaseAuthenticator authenticator;
    authenticator = new PasskeyAuthenticator(this, request, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequestHybrid: PasskeyAuthenticator");
      this.authenticator = authenticator;
      return;
    }

    authenticator = new SafetyKeyAuthenticator(this, request, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequestHybrid: SafetyKeyAuthenticator");
      this.authenticator = authenticator;
      return;
    }

    authenticator = new OlderFido2Authenticator(this, request, eventListener);
    if (authenticator.isTeAvailable()) {
      FidoLogger.info(TAG,"initRequest: OlderFido2Authenticator");
      this.authenticator = authenticator;
      return;
    }
    authenticator = new KeystoreAuthenticator(this, ksTransport, request, eventListener);
    // mIsKsAccepted forces the keystore choice even when it reports unavailable, so only this last
    // step can select an authenticator that isn't available.
    if (authenticator.isTeAvailable() || mIsKsAccepted) {
      FidoLogger.info(TAG,"initRequestHybrid: KeystoreAuthenticator");
      this.authenticator = authenticator;
      return;
    }
    this.authenticator = null;
    FidoLogger.error(TAG,"initRequest: Null");
  }

  /**
   * Compares ids through their ByteUtils.base64Encode text. Returns false for a null list,
   * descriptor or id; each list element must be a GetCredentialObject or the cast throws.
   */
  public final boolean containsCredentialId(PublicKeyCredentialDescriptor descriptor, List objects) {
    if (objects != null && descriptor != null && descriptor.id != null) {
      String dsIdStr = ByteUtils.base64Encode(descriptor.id);
      for (Object credentialObject : objects) {
        String kIdStr = ByteUtils.base64Encode(((GetCredentialObject) credentialObject).credentialID);
        if (dsIdStr.equals(kIdStr)){
          return true;
        }
      }
    }
    return false;
  }
}
