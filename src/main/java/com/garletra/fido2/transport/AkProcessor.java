/*
 * Decodes one framed command for the AuthenticatorCore built in the constructor and returns its
 * encoded reply. process reads the command byte, decodes the rest as the request type that command
 * expects, calls the matching AuthenticatorCore method and encodes its response. Failures come
 * back as a one-byte status rather than a thrown exception.
 */
package com.garletra.fido2.transport;

import android.content.Context;

import com.garletra.fido2.ak.implement.AuthenticatorCore;
import com.garletra.fido2.ak.sdk.exception.AuthenticatorException;
import com.garletra.fido2.param.authenticator.AuthenticatorClientPinRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorGetCredentialRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;

import auth.model.AuthenticatorInfo2;
import app.util.ByteUtils;
import app.util.FidoLogger;

public class AkProcessor {

  /**
   * Built once in the constructor and used by every process call.
   */
  public final AuthenticatorCore authenticator;

  public AkProcessor(Context context, AuthenticatorInfo2 info) {
    authenticator = new AuthenticatorCore(context, info);
  }

  /**
   * Wraps one status byte in a new one-element array, used for the reset reply and for error
   * codes.
   */
  public final byte[] toByteArray(byte value) {
    ByteBuffer buffer = ByteBuffer.allocate(1);
    buffer.put(value);
    return buffer.array();
  }

  /**
   * Input layout is an optional leading 0 byte, then the command byte, then the request body.
   * Example: {0x00, c, b1, b2} gives command c and body {b1, b2}; {c} alone gives c with an empty
   * body.
   */
  public byte[] process(byte[] value) {
    byte[] result = null;
    FidoLogger.debug("AkProcessor", "process start");
    try {
      FidoLogger.debug("AkProcessor", "process start value:"+ByteUtils.toHex(value));
      // Null or empty input is answered with status byte 1 through the AuthenticatorException
      // handler below.
      if (value == null || value.length == 0) {
        throw new AuthenticatorException((byte) 1);
      }
      byte cmd = value[0];
      // A leading zero byte is skipped; the command follows it
      if (cmd == 0){
        value = Arrays.copyOfRange(value,1,value.length);
        // After the skip the array must still hold a command byte: for the input {0x00} it is
        // empty, value[0] throws, and the generic handler answers 0x7F.
        cmd = value[0];
      }
      // Get info and reset take no request and ignore this slice.
      byte[] body = Arrays.copyOfRange(value ,1,value.length);
      switch (cmd) {
        case Command.COMMAND_GET_ASSERTION:
          FidoLogger.debug("AkProcessor", "process start get assertion");
          AuthenticatorGetAssertionRequest getAssertionRequest = new AuthenticatorGetAssertionRequest();
          getAssertionRequest.decode(body);
          result = authenticator.getAssertion(getAssertionRequest).encode();
          break;
        case Command.COMMAND_MAKE_CREDENTIAL:
          FidoLogger.debug("AkProcessor", "process start make credential");
          AuthenticatorMakeCredentialRequest makeCredentialRequest = new AuthenticatorMakeCredentialRequest();
          makeCredentialRequest.decode(body);
          result = authenticator.makeCredential(makeCredentialRequest).encode();
          break;
        case Command.COMMAND_GET_NEXT_ASSERTION:
          FidoLogger.debug("AkProcessor", "process start get next assertion");
          break;
        case Command.COMMAND_GET_INFO:
          FidoLogger.debug("AkProcessor", "process start get info");
          result = authenticator.getInfo().encode();
          break;
        case Command.COMMAND_CLIENT_PIN:
          FidoLogger.debug("AkProcessor", "process start pin");
          AuthenticatorClientPinRequest clientPinRequest = new AuthenticatorClientPinRequest();
          clientPinRequest.decode(body);
          result = authenticator.getClientPin(clientPinRequest).encode();
          break;
        case Command.COMMAND_RESET:
          FidoLogger.debug("AkProcessor", "process start reset");
          authenticator.reset();
          // Reset replies with the single byte 0 rather than an encoded response.
          result = toByteArray((byte) 0);
          break;
        case Command.COMMAND_CANCEL:
          FidoLogger.debug("AkProcessor", "process start cancel");
          break;
        case Command.COMMAND_PRE_MAKE_CREDENTIAL:
          FidoLogger.debug("AkProcessor", "process start pre make credential");
          AuthenticatorMakeCredentialRequest preMakeCredentialRequest = new AuthenticatorMakeCredentialRequest();
          preMakeCredentialRequest.decode(body);
          result = authenticator.preMakeCredential(preMakeCredentialRequest).encode();
          break;
        case Command.COMMAND_PRE_ASSERTION:
          FidoLogger.debug("AkProcessor", "process start pre assertion");
          AuthenticatorGetAssertionRequest preGetAssertionRequest = new AuthenticatorGetAssertionRequest();
          preGetAssertionRequest.decode(body);
          result = authenticator.preGetAssertion(preGetAssertionRequest).encode();
          break;
        case Command.COMMAND_GET_CREDENTIAL:
          FidoLogger.debug("AkProcessor", "process start get credential");
          AuthenticatorGetCredentialRequest getCredentialRequest = new AuthenticatorGetCredentialRequest();
          getCredentialRequest.decode(body);
          result = authenticator.getCredentials(getCredentialRequest).encode();
          break;
        case Command.COMMAND_GET_NEXT_CREDENTIAL:
          FidoLogger.debug("AkProcessor", "process start get next credential");
          AuthenticatorGetCredentialRequest getNextCredentialRequest = new AuthenticatorGetCredentialRequest();
          getNextCredentialRequest.decode(body);
          result = authenticator.getNextCredentials(getNextCredentialRequest).encode();
          break;
        default:
          FidoLogger.debug("AkProcessor", "process start failed by unsupported command");
          // Unknown commands share status byte 1 with empty input.
          throw new AuthenticatorException((byte) 1);
      }
    } catch (AuthenticatorException e) {
      FidoLogger.error("AkProcessor", "process failed error:" + e.getError());
      result = toByteArray(e.getError());
    } catch (Exception e) {
      FidoLogger.error("AkProcessor", "process undefined error e:"+e.getMessage());
      result = toByteArray((byte) 0x7F);
    }
    FidoLogger.debug("AkProcessor", "process finish");
    return result;
  }
}
