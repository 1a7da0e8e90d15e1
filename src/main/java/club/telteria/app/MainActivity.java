/*
 * Sets up the Capacitor bridge WebView, keeps a small diagnostics queue on the device, uploads
 * that queue on each resume, and prompts for app updates. onCreate registers the native plugin,
 * configures the WebView and its clients, whose callbacks write into the queue through log(), and
 * creates the notification channel. onResume calls sendLog() and, at most once every 30 minutes,
 * runs a Play In-App Update check or a version-file check depending on the installer. Both update
 * paths share the "shf" preferences for per-version snoozes and the dialogShown flag, so only one
 * update dialog is open at a time.
 */
package club.telteria.app;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private static final String VERSION_URL = "https://meditation.example/android/version.json";
  /**
   * 30 × 60 × 1000 = 1,800,000 ms between update checks.
   */
  private static final long CHECK_EVERY_MS = 30L * 60L * 1000L;

  /**
   * Starting at 0 means the first resume always runs a check, because the current time minus 0 is
   * far above the interval.
   */
  private long lastCheck = 0;
  /**
   * Set when either update dialog is shown and cleared only by that dialog's dismiss listener; it
   * stops a second check from stacking another dialog.
   */
  private boolean dialogShown = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register custom native plugins before super.onCreate (Bridge init).
    this.registerPlugin(ShfNativePlugin.class);
    // The bridge exists only after super.onCreate, so the getBridge() calls below must follow it.
    super.onCreate(savedInstanceState);

    WebView wv = getBridge().getWebView();
    // Allow media playback without a user gesture.
    wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Remote WebView debugging only for builds not installed from Google Play.
    WebView.setWebContentsDebuggingEnabled(!fromPlay());

    // Hand any download navigation to the system.
    wv.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        openUrl(url);
      }
    });

    // Queue page loads, main-frame load errors and console messages in the
    // local diagnostics log.
    getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Adds " (offline)" to the URL when online() is false, so a cached or failed load can be
        // told apart in the log.
        log("page", url + (online() ? "" : " (offline)"));
      }
      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures are queued; failed images, scripts and other subresources are
        // passed on without logging.
        if (req.isForMainFrame()) log("load-error", req.getUrl() + " " + err.getErrorCode() + " " + err.getDescription());
        super.onReceivedError(v, req, err);
      }
      @Override
      public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
        if (req.isForMainFrame()) log("http-error", req.getUrl() + " " + res.getStatusCode());
        super.onReceivedHttpError(v, req, res);
      }
    });
    wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
      // The entry reads like "message @app.js:42": replaceAll strips everything up to the last
      // slash of the source URL.
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Errors are always logged; warnings only while offline.
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
            (!online() && cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING))
          log("console", cm.message() + " @" + cm.sourceId().replaceAll(".*/", "") + ":" + cm.lineNumber());
        return super.onConsoleMessage(cm);
      }
    });
    log("start", "v" + myVersionCode() + (online() ? " online" : " offline"));

    // Notification channel for circle-sit starts (required on Android 8+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel id "shf" is the id notifications must name to be shown in this channel on Android
      // 8 and later.
      NotificationChannel ch = new NotificationChannel(
        "shf", "Sits & reminders", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Circle sits starting soon, friends sitting now, streak savers");
      getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
  }

  /**
   * Returns false only when no capabilities are found or they lack INTERNET; any exception counts
   * as online, so logging and upload still go ahead.
   */
  private boolean online() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
      return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) { return true; } // assume online on failure
  }

  /**
   * Synchronized on the activity so this read-modify-write of the "q" array cannot interleave with
   * the post-upload trim in sendLog. Each entry holds time, level, message and source "native". At
   * 81 entries, index 0 is removed once, keeping the newest 80.
   */
  private synchronized void log(String lvl, String msg) {
    try {
      SharedPreferences ls = getSharedPreferences("shflog", MODE_PRIVATE);
      JSONArray a = new JSONArray(ls.getString("q", "[]"));
      JSONObject o = new JSONObject();
      o.put("t", System.currentTimeMillis());
      o.put("lvl", lvl);
      // Messages longer than 300 characters keep only their first 300.
      o.put("m", msg.length() > 300 ? msg.substring(0, 300) : msg);
      o.put("p", "native");
      a.put(o);
      while (a.length() > 80) a.remove(0);
      // apply() writes in the background, so logging never waits on disk.
      ls.edit().putString("q", a.toString()).apply();
    } catch (Exception ignored) {}
  }

  /** Flush queued log entries to the server when online (fired on resume). */
  private void sendLog() {
    // When offline, no thread is started and the queue waits for a later resume.
    if (!online()) return;
    new Thread(() -> {
      try {
        SharedPreferences ls = getSharedPreferences("shflog", MODE_PRIVATE);
        String q = ls.getString("q", "[]");
        // Skips the request when nothing has been queued.
        if (q.equals("[]")) return;
        JSONObject body = new JSONObject();
        body.put("kind", "nativelog");
        body.put("app", true);
        body.put("v", myVersionCode());
        // This snapshot is what the server receives, and it is what gets matched against the live
        // queue after a 200.
        JSONArray sent = new JSONArray(q);
        body.put("entries", sent);
        HttpURLConnection c = (HttpURLConnection) new URL("https://meditation.example/api/diag").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("content-type", "application/json");
        try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
        // The sent entries are dropped only on HTTP 200. On any other status or exception, they
        // stay queued for the next resume. Entries logged during the upload stay queued either way;
        // the queue may have lost its oldest sent ones to the 80-entry trim meanwhile.
        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) synchronized (MainActivity.this) {
          // Finds how many of the sent entries the 80 cap has already removed. Example: sent
          // [A,B,C,D,E], live queue now [C,D,E,F]. A and B don't match C, so trimmed = 2. Copying
          // starts at 5 − 2 = 3, so only F stays queued. Entries are compared by their JSON text.
          JSONArray now = new JSONArray(ls.getString("q", "[]")), rest = new JSONArray();
          int trimmed = 0;
          while (trimmed < sent.length() && now.length() > 0 && !sent.get(trimmed).toString().equals(now.get(0).toString())) trimmed++;
          for (int i = sent.length() - trimmed; i < now.length(); i++) rest.put(now.get(i));
          ls.edit().putString("q", rest.toString()).apply();
        }
      } catch (Exception ignored) {}
    }).start();
  }

  @Override
  public void onResume() {
    super.onResume();
    sendLog();
    // Runs only when more than CHECK_EVERY_MS has passed since the last check was started.
    if (System.currentTimeMillis() - lastCheck > CHECK_EVERY_MS) {
      // Play installs use In-App Updates; other installs check the version file.
      if (fromPlay()) checkPlayUpdate(); else checkForUpdate();
    }
  }

  // Keep the WebView's media and JS timers running while the app is in the background.
  @Override
  public void onPause() {
    super.onPause();
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Called after super.onPause so they run last, leaving the WebView and its JavaScript timers
      // running while the activity is paused.
      getBridge().getWebView().onResume();
      getBridge().getWebView().resumeTimers();
    }
  }

  private long myVersionCode() {
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode exists from API 28; older devices use the int field. Any failure yields
      // 0, so every positive server versionCode then counts as newer.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) { return 0; }
  }

  /** True when the installing package is Google Play. */
  private boolean fromPlay() {
    try {
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
        : getPackageManager().getInstallerPackageName(getPackageName());
      // Comparing from the constant side makes a null installer give false.
      return "com.android.vending".equals(installer);
    } catch (Exception e) { return false; }
  }

  /** Play installs: offer an immediate In-App Update; "Later" snoozes that
   * version for 12 hours. */
  private void checkPlayUpdate() {
    // The timestamp is set before the async query, so a failed check also waits the full interval.
    lastCheck = System.currentTimeMillis();
    try {
      AppUpdateManager manager = AppUpdateManagerFactory.create(this);
      manager.getAppUpdateInfo().addOnSuccessListener(info -> {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;
        // Only immediate updates are offered; if Play allows only flexible updates, nothing is
        // shown.
        if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return;
        SharedPreferences prefs = getSharedPreferences("shf", MODE_PRIVATE);
        long av = info.availableVersionCode();
        // Snoozes are keyed by version, so a newer release is offered even while an older one is
        // snoozed. Pressing Later at time T stores T + 43,200,000 ms.
        if (prefs.getLong("snoozed_" + av, 0) > System.currentTimeMillis()) return;
        // Checked when the result arrives, because the activity may be finishing or already
        // showing a dialog by then.
        if (dialogShown || isFinishing()) return;
        dialogShown = true;
        new AlertDialog.Builder(this)
          .setTitle("A new SHF CLUB is here ✦")
          .setMessage("A fresh version is waiting in Google Play.")
          .setPositiveButton("Update", (d, w) -> {
            try {
              manager.startUpdateFlow(info, this, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
            } catch (Exception e) {
              // If the update flow cannot start, the Play listing for this package opens instead.
              openUrl("market://details?id=" + getPackageName());
            }
          })
          .setNegativeButton("Later", (d, w) ->
            prefs.edit().putLong("snoozed_" + av, System.currentTimeMillis() + 12L * 3600_000L).apply())
          .setOnDismissListener(d -> dialogShown = false)
          .show();
      });
    } catch (Exception ignored) {}
  }

  private void openUrl(String url) {
    try {
      // NEW_TASK lets the viewer start in its own task; a missing handler or any other failure is
      // swallowed.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {}
  }

  private void checkForUpdate() {
    lastCheck = System.currentTimeMillis();
    new Thread(() -> {
      try {
        // Cache-busting param so the runtime JSON is always live.
        HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL + "?t=" + lastCheck).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setUseCaches(false);
        // Non-200 responses end the check quietly; lastCheck is already set.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
          String line; while ((line = r.readLine()) != null) sb.append(line);
        }
        JSONObject j = new JSONObject(sb.toString());
        // A missing versionCode reads as 0 and is never newer than the installed build.
        long latest = j.optLong("versionCode", 0);
        if (latest <= myVersionCode()) return; // already on latest
        SharedPreferences prefs = getSharedPreferences("shf", MODE_PRIVATE);
        boolean required = j.optBoolean("required", false);
        // A required update ignores any snooze stored for that version.
        if (!required && prefs.getLong("snoozed_" + latest, 0) > System.currentTimeMillis()) return;
        // Prefers playUrl, then url, then the site's Android download page.
        String url = j.optString("playUrl", j.optString("url", "https://meditation.example/android/"));
        String vname = j.optString("versionName", "");
        String notes = j.optString("notes", "");
        // The dialog must be built on the main thread, so the result is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() ->
          showUpdate(latest, vname, notes, url, required, prefs));
      } catch (Exception ignored) { /* silent fail — never block the app */ }
    }).start();
  }

  /**
   * The body reads "Version X is ready.", then the notes if not empty, then install steps. An
   * empty versionName leaves "Version  is ready."
   */
  private void showUpdate(long latest, String vname, String notes, String url, boolean required, SharedPreferences prefs) {
    if (dialogShown || isFinishing()) return;
    dialogShown = true;
    String body = "Version " + vname + " is ready." +
      (notes.isEmpty() ? "" : "\n\n" + notes) +
      "\n\nTap Update, let it download, then open the file to install.";
    AlertDialog.Builder b = new AlertDialog.Builder(this)
      .setTitle("A new SHF CLUB is here ✦")
      .setMessage(body)
      .setCancelable(!required)
      .setPositiveButton("Update", (d, w) -> openUrl(url));
    if (!required) {
      b.setNegativeButton("Later", (d, w) ->
        prefs.edit().putLong("snoozed_" + latest, System.currentTimeMillis() + 12L * 3600_000L).apply());
    }
    // Clearing the flag on any dismissal, including after Update or Later, lets a later check show
    // a dialog again.
    b.setOnDismissListener(d -> dialogShown = false);
    b.show();
  }
}
