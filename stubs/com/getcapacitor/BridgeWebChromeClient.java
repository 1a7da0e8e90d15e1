// Stand-in for Capacitor's com.getcapacitor.BridgeWebChromeClient (not served on Maven Central).
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

  /**
   * The bridge is ignored and nothing is overridden; Capacitor's client handles file choosers,
   * permissions and console output.
   */
  public BridgeWebChromeClient(Bridge bridge) {}
}
