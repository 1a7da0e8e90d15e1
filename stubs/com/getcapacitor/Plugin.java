// Stand-in for Capacitor's com.getcapacitor.Plugin (not served on Maven Central):
// the base of a native plugin, which the bridge hands itself to.
package com.getcapacitor;

/**
 * Keeps only the bridge, with no load hook or plugin calls, which Capacitor's Plugin has.
 */
public class Plugin {

  protected Bridge bridge;

  public void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }
}
