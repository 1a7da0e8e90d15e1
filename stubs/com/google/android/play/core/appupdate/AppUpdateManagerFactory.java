// Stand-in for Play's in-app update manager factory (the Play Store isn't on these machines).
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

  private AppUpdateManagerFactory() {}

  public static AppUpdateManager create(Context context) {
    // Ignores the context, unlike Play's factory.
    return new AppUpdateManager();
  }
}
