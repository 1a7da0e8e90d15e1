// Stand-in for Capacitor's com.getcapacitor.BridgeActivity (not served on Maven Central):
// an Activity that shows a WebView and makes the Bridge with the plugins registered before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  protected Bridge bridge;
  protected List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Makes a bare WebView with no page loaded; Capacitor's activity inflates its layout and loads
    // the bundled web app.
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(webView, initialPlugins);
  }

  // The host pauses the WebView with the activity.
  @Override
  public void onPause() {
    super.onPause();
    if (bridge != null) {
      bridge.getWebView().onPause();
      bridge.getWebView().pauseTimers();
    }
  }

  public Bridge getBridge() {
    return bridge;
  }
}
