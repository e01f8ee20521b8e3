/*
 * Base for a transport that forwards raw command bytes through a subclass's sendData, and reads
 * authenticator info by sending the get-info command to target 81 and decoding the reply into a
 * GetInfoObject.
 */
package com.garletra.fido2.transport;

import android.content.Context;

import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.GetInfoObject;

import app.util.FidoLogger;

public abstract class AbstractReeTransport {
  private static final String TAG = "AbstractReeTransport";
  protected Context mContext;

  public AbstractReeTransport(Context context) {
    mContext = context;
  }

  /**
   * Takes one framed command and returns the raw reply bytes.
   */
  public abstract byte[] sendData(byte[] cmdBytes);

  public GetInfoObject getAuthenticatorInfo() {
    FidoLogger.info(TAG, "getInfo operate");
    byte[] getInfoBytes = sendData(Command.combine((byte) 81, Command.COMMAND_GET_INFO));
    AuthenticatorGetInfoResponse getInfoResponse = new AuthenticatorGetInfoResponse();
    getInfoResponse.decode(getInfoBytes);
    FidoLogger.info(TAG, "getInfo end");
    return getInfoResponse.object;
  }
}
