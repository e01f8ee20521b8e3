/*
 * Contract for parameter objects that convert to and from a JSON string.
 */
package com.garletra.fido2.param.base;

public interface FidoParcelable {
  public String serialize();
  public void deserialize(String aJsonStr);
}
