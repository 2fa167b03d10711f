/*
 * Checked exception that only passes an optional detail message through to Exception.
 */
package com.elritia.phoenix.util;

public final class Base64DecoderException extends Exception {
  public Base64DecoderException() {
    super();
  }

  public Base64DecoderException(String s) {
    super(s);
  }
}
