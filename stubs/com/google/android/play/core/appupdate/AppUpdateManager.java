// Stand-in for Play's in-app update manager (the Play Store isn't on these machines).
// It answers "no update available"; only a test's own call to offer() makes a version available.
// The flow that startUpdateFlow started is kept so that a test can see it.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

  private static int offeredVersionCode;
  private static boolean offeredImmediate;
  private static AppUpdateOptions startedFlow;

  AppUpdateManager() {}

  /** Test only: the store offers this version (0 for none) and whether an immediate update is allowed. */
  public static void offer(int versionCode, boolean immediateAllowed) {
    offeredVersionCode = versionCode;
    offeredImmediate = immediateAllowed;
    startedFlow = null;
  }

  /** The options of the last flow started, or null. */
  public static AppUpdateOptions startedFlow() {
    return startedFlow;
  }

  public Task<AppUpdateInfo> getAppUpdateInfo() {
    return new Task<>(new AppUpdateInfo(offeredVersionCode, offeredImmediate));
  }

  /**
   * Records the options and returns RESULT_OK at once, showing nothing; Play's flow opens the
   * store's update screen.
   */
  public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
    startedFlow = options;
    return new Task<>(Activity.RESULT_OK);
  }
}
