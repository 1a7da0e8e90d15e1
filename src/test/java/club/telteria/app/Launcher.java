/*
 * Drives MainActivity by hand and prints its state instead of asserting anything. It borrows
 * MainActivityTest's helpers to mark the network online and read the shflog queue. It uses
 * LocalSite to redirect the site host when meditation.base is given. Resume runs inside
 * LocalSite.settle, so the network threads it starts and their main-looper posts finish before the
 * queue and the latest dialog are printed.
 */
package club.telteria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric's part as the app's host. Builds MainActivity through create, start and
 * resume with the device online, then pauses it, and prints what a user would see and what the app
 * kept. Not run by the plain test command; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void run() throws Exception {
    String base = System.getProperty("meditation.base");
    // Only with -Dmeditation.base does this run redirect meditation.example to another base URL.
    if (base != null) LocalSite.use(base);
    MainActivityTest.setOnline(true);
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start();
    // This is null if MainActivity made no "shf" channel, and the print below would then throw.
    NotificationChannel ch = app.get().getSystemService(NotificationManager.class).getNotificationChannel("shf");
    System.out.println("notification channel: " + ch.getId() + " \"" + ch.getName() + "\" importance "
      + ch.getImportance() + " - " + ch.getDescription());
    System.out.println("diagnostics queue (shflog): " + MainActivityTest.queue());
    LocalSite.settle(app::resume);
    System.out.println("diagnostics queue after resume: " + MainActivityTest.queue());
    // This is Robolectric's latest dialog of the run, or null when none was shown.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (d == null) {
      System.out.println("dialog: none");
    } else {
      System.out.println("dialog: " + shadowOf(d).getTitle() + "\n  " + shadowOf(d).getMessage().toString().replace("\n", "\n  "));
      // Buttons a dialog hides, such as the GONE negative button of a required update, are not
      // printed.
      for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
        Button b = d.getButton(which);
        if (b.getVisibility() == View.VISIBLE) System.out.println("  [" + b.getText() + "]");
      }
    }
    app.pause();
    System.out.println("after pause: WebView "
      + (shadowOf(app.get().getBridge().getWebView()).wasOnResumeCalled() ? "still runs" : "paused"));
  }
}
