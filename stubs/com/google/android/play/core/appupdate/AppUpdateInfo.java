// Stand-in for Play's in-app update info (the Play Store isn't on these machines).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

  private final int availableVersionCode;
  private final boolean immediateAllowed;

  AppUpdateInfo(int availableVersionCode, boolean immediateAllowed) {
    this.availableVersionCode = availableVersionCode;
    this.immediateAllowed = immediateAllowed;
  }

  public int updateAvailability() {
    return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
  }

  public boolean isUpdateTypeAllowed(int appUpdateType) {
    // Only IMMEDIATE can be allowed here; Play's info can also allow FLEXIBLE.
    return updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
      && appUpdateType == AppUpdateType.IMMEDIATE && immediateAllowed;
  }

  public int availableVersionCode() {
    return availableVersionCode;
  }
}
