/*
 * Base class for authenticators that talk to a device transport: it works out a target byte from
 * the incoming request, picks a matcher for it, and builds and sends commands to the device. The
 * constructor calls setAk first, which stores the request and asks the subclass's mapAkIndex or
 * detectTargetAk for the target. toMatcherType then turns that target into the key used for the
 * device's matcher map. Every exec method starts with checkTargetAk, so a negative target stops
 * the operation before anything is sent. queryCredentials fills the shared matchedCredentials
 * list, and execGetCredentialList encodes from that list.
 */
package app.fido.auth;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.AuthenticatorDeleteCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialResponse;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetCredentialObject;
import com.garletra.fido2.param.authenticator.GetInfoObject;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.client.DeleteOptions;
import com.garletra.fido2.param.client.GetCredentialListOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialCreationOptions;
import com.garletra.fido2.param.client.PublicKeyCredentialRequestOptions;
import com.garletra.fido2.param.client.ResetOptions;
import com.garletra.fido2.param.model.AuthenticatorTransport;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import analytics.TrackHelper;
import app.matcher.AbstractMatcher;
import app.util.ByteUtils;
import app.util.FidoLogger;

public abstract class BaseAuthenticator {
   public byte targetAk;
   public MatcherType matcherType;
   public AbstractTeeTransport device;
   public AbstractMatcher matcher;
   public Object request;
   public List<GetCredentialObject> matchedCredentials;
   public TrackHelper session;

   /**
    * The order of steps matters: setAk must run first, because it stores this.request, and
    * getExtensions2 reads that field. setAk and toMatcherType are subclass methods called during
    * superclass construction, so they run before any subclass field initializers. The matcher
    * stays null when toMatcherType returns null, when the device has no matcher map, or when the
    * map has no entry for the type.
    */
   public BaseAuthenticator(AbstractTeeTransport device, Object request, TrackHelper session) {
      this.session = session;
      this.device = device;
      this.targetAk = this.setAk(request);
      FidoLogger.info("Authenticator", "TargetAK " + this.targetAk);
      this.matcherType = this.toMatcherType(this.targetAk);
      if (this.matcherType != null && this.device.matcherMap != null) {
         this.matcher = this.device.matcherMap.get(this.matcherType);
      }

      FidoLogger.info("Authenticator", "Matcher " + this.matcher);
   }

   /**
    * Any negative target throws, including the -1 and -2 results of detectTargetAk and mapAkIndex.
    * sneakyThrow lets the checked AkException leave methods such as execRegister that do not
    * declare it.
    */
   public void checkTargetAk() {
      if (this.targetAk < 0) {
         // AkException is rethrown without being declared
         throw sneakyThrow(new AkException((byte)-32, "Authenticator targetAK error(" + this.targetAk + ")"));
      }
   }

   /**
    * Mutates the request in place. The firmware version is 0 when the device reports no info, and
    * any version of 0 or less counts as legacy. For a legacy device, options are set to null and
    * transports are removed from every descriptor in the exclude or allow list. Other request
    * types are left unchanged.
    */
   public void adaptForLegacyTa(Request request) {
      int firmwareVersion = this.device.getAuthenticatorInfo() != null ? this.device.getAuthenticatorInfo().firmwareVersion : 0;
      FidoLogger.info("Authenticator","compatibleOldTa:" + firmwareVersion);
      if (firmwareVersion <= 0) {
         if (request instanceof AuthenticatorMakeCredentialRequest) {
            ((AuthenticatorMakeCredentialRequest)request).options = null;
            if (((AuthenticatorMakeCredentialRequest)request).excludeList != null) {

               Iterator<PublicKeyCredentialDescriptor> iterator = ((AuthenticatorMakeCredentialRequest)request).excludeList.iterator();

               while(iterator.hasNext()) {
                  PublicKeyCredentialDescriptor descriptor = iterator.next();
                  descriptor.transports = null;
               }
            }
         } else if (request instanceof AuthenticatorGetAssertionRequest) {
            ((AuthenticatorGetAssertionRequest)request).options = null;
            if (((AuthenticatorGetAssertionRequest)request).allowList != null) {

               Iterator<PublicKeyCredentialDescriptor> iterator = ((AuthenticatorGetAssertionRequest)request).allowList.iterator();

               while(iterator.hasNext()) {
                  PublicKeyCredentialDescriptor descriptor = iterator.next();
                  descriptor.transports = null;
               }
            }
         }
      }

   }

   /**
    * The base version only logs and validates the target, then returns null. Subclasses call it
    * through super to get the target check and then do the real work.
    */
   public byte[] execRegister(AuthenticatorMakeCredentialRequest authenticatorMakeCredentialRequest) {
      FidoLogger.info("Authenticator","execRegister: targetAK=" + this.targetAk);
      this.checkTargetAk();
      return null;
   }

   public byte[] execAuthenticate(AuthenticatorGetAssertionRequest authenticatorGetAssertionRequest) throws CborException, AkException {
      FidoLogger.info("Authenticator", "execAuthenticate: targetAK=" + this.targetAk);
      this.checkTargetAk();
      return null;
   }

   /**
    * queryCredentials fills this.matchedCredentials and returns that same list, so the loop can
    * read the field directly. At most 300 entries are encoded into a single CBOR array; with 450
    * matches, only the first 300 are encoded. Returns null when nothing matched.
    */
   public byte[] execGetCredentialList(AuthenticatorGetCredentialRequest authenticatorGetCredentialRequest) throws CborException, AkException {
      FidoLogger.info("Authenticator", "execGetCredentialList: targetAK=" + this.targetAk);
      this.checkTargetAk();
      List credentials = this.queryCredentials(authenticatorGetCredentialRequest);
      if (credentials != null && !credentials.isEmpty()) {
         co.nstant.in.cbor.model.Array builder = new co.nstant.in.cbor.model.Array();

         for(int i = 0; i < Math.min(this.matchedCredentials.size(), 300); ++i) {
            builder.add(this.matchedCredentials.get(i).encode());
         }

         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         (new co.nstant.in.cbor.CborEncoder(byteArrayOutputStream)).encode(builder);
         return byteArrayOutputStream.toByteArray();
      } else {
         return null;
      }
   }

   public byte[] execDelete(AuthenticatorDeleteCredentialRequest deleteRequest) throws CborException {
      FidoLogger.info("Authenticator", "execDelete: targetAK=" + this.targetAk);
      this.checkTargetAk();
      // The command is the target byte, the delete command and the CBOR-encoded request, all
      // combined. The device's raw response is returned without being parsed.
      byte[] command = Command.combine(this.targetAk, Command.COMMAND_DELETE_CREDENTIAL, deleteRequest.encode());
      return this.device.sendData(command);
   }

   /**
    * Reads the extensions from whichever of the four request types is stored in this.request. Any
    * other type, such as the list, delete or reset options, gives null.
    */
   public Map getExtensions2(){
      Object extensions = null;
      if (this.request instanceof PublicKeyCredentialCreationOptions) {
         extensions = ((PublicKeyCredentialCreationOptions)this.request).getExtensions();
      } else if (this.request instanceof PublicKeyCredentialRequestOptions) {
         extensions = ((PublicKeyCredentialRequestOptions)this.request).getExtensions();
      } else if (this.request instanceof AuthenticatorMakeCredentialRequest) {
         extensions = ((AuthenticatorMakeCredentialRequest)this.request).extensions;
      } else if (this.request instanceof AuthenticatorGetAssertionRequest) {
         extensions = ((AuthenticatorGetAssertionRequest)this.request).extensions;
      }
      return (Map)extensions;
   }

   public abstract MatcherType toMatcherType(byte ak);

   public abstract String getName();

   public byte getTargetAk() {
      return this.targetAk;
   }

   public AuthenticatorTransport[] getTransports() {
      return new AuthenticatorTransport[]{AuthenticatorTransport.HYBRID, AuthenticatorTransport.INTERNAL};
   }

   /**
    * Final, so every subclass keeps this dispatch. Credential-list and delete options carry an
    * explicit index, which mapAkIndex translates. Every other request type derives its target from
    * its extensions through detectTargetAk. The request must be stored before getExtensions2 runs.
    */
   public final byte setAk(Object request) {
      this.request = request;
      if (request instanceof GetCredentialListOptions) {
         return this.mapAkIndex(((GetCredentialListOptions)request).getAkIndex());
      } else {
         if (request instanceof DeleteOptions) {
            return this.mapAkIndex(((DeleteOptions)request).getAkIndex());
         }
      }
      Map extensions = this.getExtensions2();
      return this.detectTargetAk(extensions);
   }

   public abstract byte mapAkIndex(int akIndex);

   public abstract byte detectTargetAk(Map extensions);

   public boolean isSkipVerify() {
      return false;
   }

   /**
    * Needs both a valid (non-negative) target and device support.
    */
   public boolean isTeAvailable() {
      return this.targetAk >= 0 && this.device.isTeSupported();
   }

   /**
    * Returns true only when both lists are non-empty and every descriptor id appears among the
    * credential ids. The early size check rejects an allow list longer than the credential list
    * before any ids are compared. For example, two copies of the same id against a single matching
    * credential give false.
    */
   public boolean allCredentialsMatch(List<PublicKeyCredentialDescriptor> allowList, List<GetCredentialObject> credList) {
      if (allowList != null && !allowList.isEmpty()) {
         if (credList != null && !credList.isEmpty()) {
            if (allowList.size() > credList.size()) {
               return false;
            }
           //a scan loop looking for a descriptor without a matching credential, return false if found
            for (PublicKeyCredentialDescriptor descriptor : allowList) {
               boolean found = false;
               for (GetCredentialObject credential : credList) {
                  if (ByteUtils.arraysEqual(descriptor.id, credential.credentialID)) {
                     found = true;
                     break;
                  }
               }
               if (found)
                  continue;
               return false;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Reset, credential-list and delete requests count as local operations.
    */
   public boolean isLocalOnly() {
      return this.request instanceof ResetOptions || this.request instanceof GetCredentialListOptions || this.request instanceof DeleteOptions;
   }

   public boolean isMatcherSupported() {
      boolean supported = this.matcher != null && this.matcher.isSensorAvailable();
      FidoLogger.info("Authenticator", "isSupported " + supported);
      return supported;
   }

   public boolean isAvailable() {
      return true;
   }

   public Map putExtensions(Map extensions) {
      return this.putAkExtensions(extensions, null);
   }

   /**
    * Only keys that the device reports in its info extensions are kept. If the device reports
    * none, or gives no info at all, every key is removed. Keys are cast to String, so a non-String
    * key throws ClassCastException. sysTime and uvt are added after the filtering, so the filter
    * never removes them. Example: with keys {a, b} and a device list of [a], b is removed, giving
    * {a, sysTime}.
    */
   @SuppressWarnings(value = "unchecked")
   public Map putAkExtensions(Map extensions, byte[] uvt) {
      if (extensions == null) {
         extensions = new HashMap();
      }

      GetInfoObject info = this.device.getAuthenticatorInfo();
      List removeList;
      if (info != null && info.extensions != null && !info.extensions.isEmpty()) {
         // The keys to drop are collected first and removed in a second loop, because removing
         // from the map while iterating its keySet would throw ConcurrentModificationException.
         removeList = new ArrayList();

         for (Object o : extensions.keySet()) {
            if (!info.extensions.contains((String) o)) {
               removeList.add((String) o);
            }
         }

         FidoLogger.warn("Authenticator", "putAkExtensions remove:" + Arrays.toString(removeList.toArray()));

         for (Object o : removeList) {
            extensions.remove((String) o);
         }
      } else {
         FidoLogger.warn("Authenticator", "putAkExtensions remove all");
         extensions.clear();
      }

      // Current time in whole seconds, cast to int.
      extensions.put("sysTime", (int) (System.currentTimeMillis() / 1000L));
      FidoLogger.debug("Authenticator", "UVT length:" + (uvt != null ? uvt.length : 0));
      // An empty or null uvt is left out rather than stored.
      if (uvt != null && uvt.length > 0) {
         extensions.put("uvt", uvt);
      }

      return extensions;
   }

   /**
    * Resets matchedCredentials on every call, so results never carry over from an earlier query. A
    * status of 46 or a count of 0 returns the empty list without throwing. Any other non-zero
    * status throws AkException with 256 plus the BCD-decoded status.
    */
   public List<GetCredentialObject> queryCredentials(AuthenticatorGetCredentialRequest request) throws CborException, AkException {
      FidoLogger.info("Authenticator", "queryCredentials");
      this.matchedCredentials = new ArrayList<>();
      List<GetCredentialObject> allCredentials = new ArrayList<>();
      byte[] apdu = Command.combine(this.targetAk, Command.COMMAND_GET_CREDENTIAL, request.encode());
      byte[] response = this.device.sendData(apdu);
      AuthenticatorGetCredentialResponse getCredResponse = new AuthenticatorGetCredentialResponse();
      getCredResponse.decode(response);
      if (getCredResponse.status != 46 && getCredResponse.num != 0) {
         if (getCredResponse.status != 0) {
            int bcdErr = 256 + ByteUtils.fromBcd(getCredResponse.status);
            throw new AkException(bcdErr);
         } else {
            int credCount;
            if (getCredResponse.credentials != null && !getCredResponse.credentials.isEmpty()) {
               allCredentials.addAll(getCredResponse.credentials);
            }
            // num is taken as the total number of credentials. The first response counts as one
            // page of 10, and each loop pass fetches one more page.
            credCount = getCredResponse.num;
            // remaining credentials are fetched in pages of 10
            while ((credCount -= 10) > 0) {
               apdu = Command.combine(this.targetAk, Command.COMMAND_GET_NEXT_CREDENTIAL, request.encode());
               response = this.device.sendData(apdu);
               getCredResponse = new AuthenticatorGetCredentialResponse();
               getCredResponse.decode(response);
               if (getCredResponse.status != 0) {
                  throw new AkException(256 + ByteUtils.fromBcd(getCredResponse.status));
               }
               if (getCredResponse.credentials != null && !getCredResponse.credentials.isEmpty()) {
                  allCredentials.addAll(getCredResponse.credentials);
               }
            }
            // Filter precedence is: explicit credential ids first, then userId, then everything.
            // With ids, matches follow the order of the requested ids, and a repeated id adds the
            // same credential again.
            if (request.credentials != null && !request.credentials.isEmpty()) {
               FidoLogger.info("Authenticator", "queryCredentials match credentials");

               for (byte[] credId : request.credentials) {
                  for (GetCredentialObject credential : allCredentials) {
                     if (ByteUtils.arraysEqual(credId, credential.credentialID)) {
                         this.matchedCredentials.add(credential);
                     }
                  }
               }
            } else if (request.userId != null && request.userId.length > 0) {
               FidoLogger.info("Authenticator", "queryCredentials match user");

               for (GetCredentialObject credential : allCredentials) {
                  if (ByteUtils.arraysEqual(credential.userId, request.userId)) {
                     this.matchedCredentials.add(credential);
                  }
               }
            } else {
               FidoLogger.info("Authenticator", "queryCredentials match all");
               this.matchedCredentials.addAll(allCredentials);
            }
            FidoLogger.info("Authenticator", "queryCredentials end:" + this.matchedCredentials.size());
            return this.matchedCredentials;
         }
      } else {
         FidoLogger.warn("Authenticator", "queryCredentials is empty");
         return this.matchedCredentials;
      }
   }

   /**
    * T is inferred as RuntimeException at each call site, so the compiler asks for no throws
    * clause, while the unchecked cast is erased at runtime. The method never returns; the return
    * type exists only so callers can write "throw sneakyThrow(...)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
