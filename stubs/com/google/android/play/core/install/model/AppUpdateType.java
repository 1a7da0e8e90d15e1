// Stand-in for Play's in-app update types (the Play Store isn't on these machines).
package com.google.android.play.core.install.model;

public final class AppUpdateType {

  /**
   * Play also defines FLEXIBLE; only IMMEDIATE exists here.
   */
  public static final int IMMEDIATE = 1;

  private AppUpdateType() {}
}
