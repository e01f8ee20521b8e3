/*
 * Supplies a fixed AuthenticatorInfo2 configuration: enabled but not required, ES256, user
 * verification and resident keys on, no options, a constant 16-byte challenge and nothing to
 * initialize.
 */
package com.garletra.fido2.transport;

import com.garletra.fido2.param.model.Algorithm;

import auth.model.AuthenticatorInfo2;
import model.AuthenticatorOptions;

public class DefaultAuthenticatorInfo implements AuthenticatorInfo2 {
  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public Algorithm getAlgorithm() {
    return Algorithm.ES256;
  }

  @Override
  public byte[] getChallenge() {
    // A new array is built on each call, so a caller changing the returned challenge doesn't
    // affect later calls.
    return new byte[]{0x6F, 0x70, 0x6C, 0x75, 0x73, 0x66, 0x69, 0x64, 0x01, 0x01, 0x03, 0x30, 0x04, 0x40, 0x05, 0x50};
  }

  @Override
  public AuthenticatorOptions getOptions() {
    return null;
  }

  @Override
  public boolean isUserVerified() {
    return true;
  }

  @Override
  public boolean isResidentKeySupported() {
    return true;
  }

  @Override
  public void initialize() {
    // Fixed values: nothing to prepare.
  }
}
