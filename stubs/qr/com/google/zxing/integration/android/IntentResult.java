/*
 * Stand-in for the QR library's IntentResult of its 2.x line (see IntentIntegrator): the text that
 * the QR scanner app read.
 */
package com.google.zxing.integration.android;

public final class IntentResult {

  private final String contents;

  IntentResult(String contents) {
    this.contents = contents;
  }

  public String getContents() {
    return contents;
  }
}
