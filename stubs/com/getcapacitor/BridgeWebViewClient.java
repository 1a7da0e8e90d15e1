// Stand-in for Capacitor's com.getcapacitor.BridgeWebViewClient (not served on Maven Central).
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

  /**
   * The bridge is ignored and nothing is overridden; Capacitor's client serves the app's files
   * through shouldInterceptRequest.
   */
  public BridgeWebViewClient(Bridge bridge) {}
}
