// Stand-in for Capacitor's com.getcapacitor.Bridge (not served on Maven Central):
// holds the WebView and one instance of each registered plugin.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  private final WebView webView;
  private final Map<Class<? extends Plugin>, Plugin> plugins = new LinkedHashMap<>();

  /**
   * This only builds each plugin by its no-argument constructor and gives it the bridge;
   * Capacitor's Bridge also loads the web app into the WebView.
   */
  public Bridge(WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.webView = webView;
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.setBridge(this);
        plugins.put(c, p);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot make plugin " + c.getName(), e);
      }
    }
  }

  public WebView getWebView() {
    return webView;
  }

  public void setWebViewClient(WebViewClient client) {
    webView.setWebViewClient(client);
  }

  /** The registered plugin of that class, or null. */
  public <T extends Plugin> T getPlugin(Class<T> type) {
    return type.cast(plugins.get(type));
  }
}
