/*
 * Robolectric tests of MainActivity's start-up, WebView hooks, diagnostics queue and Play update
 * prompt, plus static helpers that SiteTest and Launcher reuse. The helpers reach into the shared
 * application: setOnline rewrites the active network's capabilities, and queue and lastEntry parse
 * the JSON array kept under "q" in the "shflog" preferences. installedFromPlay marks the Play
 * Store as installer, and request fakes a WebResourceRequest. Each test first resets the Play stub
 * to offer nothing, since that stub keeps its offer in static fields that outlive a test.
 */
package club.telteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * 12 × 3,600,000 ms = 43,200,000 ms, the snooze that both test classes expect after Later.
   */
  static final long HOURS_12 = 12L * 3600_000L;

  @Before
  public void noStoreUpdate() {
    // Version 0 makes the stub report no update, and offer also clears any flow an earlier test
    // recorded in the stub's static fields.
    AppUpdateManager.offer(0, false);
  }

  static void setOnline(boolean on) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    // Offline keeps the network but gives it an empty capability set, so only the INTERNET
    // capability separates the two states.
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  static JSONArray queue() throws Exception {
    // A missing key reads as "[]", so an unwritten queue parses as empty.
    return new JSONArray(RuntimeEnvironment.getApplication()
      .getSharedPreferences("shflog", Context.MODE_PRIVATE).getString("q", "[]"));
  }

  static String lastEntry() throws Exception {
    // This throws on an empty queue, since index -1 is out of range; the result reads "lvl: m",
    // e.g. "start: v1 online".
    JSONObject o = queue().getJSONObject(queue().length() - 1);
    return o.getString("lvl") + ": " + o.getString("m");
  }

  static void installedFromPlay() {
    Context app = RuntimeEnvironment.getApplication();
    // Installer and initiator both become the Play Store package; the Play update tests call this
    // before building the activity.
    shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : m.getName().equals("getUrl") ? Uri.parse(url) : null);
  }

  static void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    // Idling runs the message the click posts and whatever its handler posts, so results are in
    // place when click returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startRegistersPluginSetsUpWebViewLogsAndMakesChannel() throws Exception {
    setOnline(true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
    assertNotNull(a.getBridge().getPlugin(ShfNativePlugin.class));
    assertFalse(a.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    // Create alone is expected to log the start entry, with version 1 and the online state.
    assertEquals("start: v1 online", lastEntry());
    NotificationChannel ch = a.getSystemService(NotificationManager.class).getNotificationChannel("shf");
    assertEquals("Sits & reminders", ch.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    assertEquals("Circle sits starting soon, friends sitting now, streak savers", ch.getDescription());
  }

  @Test
  public void downloadOpensUrlWithTheSystem() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
    // Calls the listener MainActivity gave the WebView directly, as a tap on an APK link would.
    shadowOf(a.getBridge().getWebView()).getDownloadListener()
      .onDownloadStart("https://meditation.example/shf.apk", "ua", "attachment", "application/vnd.android.package-archive", 10);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://meditation.example/shf.apk", i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void diagnosticsQueueLogsPagesAndMainFrameErrors() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
    WebView wv = a.getBridge().getWebView();
    WebViewClient client = shadowOf(wv).getWebViewClient();
    // There is no setOnline here, and the expected entry carries " (offline)"; after
    // setOnline(true) it does not.
    client.onPageFinished(wv, "https://meditation.example/");
    assertEquals("page: https://meditation.example/ (offline)", lastEntry());
    setOnline(true);
    client.onPageFinished(wv, "https://meditation.example/sit");
    assertEquals("page: https://meditation.example/sit", lastEntry());

    WebResourceError err = new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    client.onReceivedError(wv, request("https://meditation.example/img.png", false), err);
    client.onReceivedHttpError(wv, request("https://meditation.example/app.css", false),
      new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, null));
    // Errors for non-main-frame requests, whether failures or HTTP statuses, leave the queue
    // untouched.
    assertEquals("page: https://meditation.example/sit", lastEntry());
    client.onReceivedError(wv, request("https://meditation.example/", true), err);
    // A main-frame failure logs "load-error: url code description"; an HTTP error logs
    // "http-error: url status".
    assertEquals("load-error: https://meditation.example/ -2 net::ERR_NAME_NOT_RESOLVED", lastEntry());
    client.onReceivedHttpError(wv, request("https://meditation.example/", true),
      new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
    assertEquals("http-error: https://meditation.example/ 502", lastEntry());
  }

  @Test
  public void diagnosticsQueueLogsConsoleErrorsAlwaysAndWarningsOffline() throws Exception {
    setOnline(true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
    WebChromeClient chrome = shadowOf(a.getBridge().getWebView()).getWebChromeClient();
    chrome.onConsoleMessage(new ConsoleMessage("slow", "https://meditation.example/js/app.js", 3, ConsoleMessage.MessageLevel.WARNING));
    // Online, a warning is not logged, so the last entry is still the start one.
    assertEquals("start: v1 online", lastEntry());
    chrome.onConsoleMessage(new ConsoleMessage("boom", "https://meditation.example/js/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
    assertEquals("console: boom @app.js:12", lastEntry());
    setOnline(false);
    chrome.onConsoleMessage(new ConsoleMessage("slow", "https://meditation.example/js/sw.js", 3, ConsoleMessage.MessageLevel.WARNING));
    assertEquals("console: slow @sw.js:3", lastEntry());
    chrome.onConsoleMessage(new ConsoleMessage("hi", "https://meditation.example/js/sw.js", 4, ConsoleMessage.MessageLevel.LOG));
    // Offline the warning was logged, but a LOG-level message never is.
    assertEquals("console: slow @sw.js:3", lastEntry());
  }

  @Test
  public void diagnosticsQueueCutsMessagesAndKeepsNewest80() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
    WebView wv = a.getBridge().getWebView();
    String url = "https://meditation.example/" + "x".repeat(400);
    shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
    // Index 1 is used because the start entry is at 0. The message would be 27 + 400 URL
    // characters plus " (offline)", 437 in all, and is expected cut to 300.
    assertEquals(300, queue().getJSONObject(1).getString("m").length());
    // With the start and long entries this makes 82, so keeping the newest 80 leaves exactly pages
    // 0 to 79.
    for (int i = 0; i < 80; i++) shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://meditation.example/" + i);
    JSONArray q = queue();
    assertEquals(80, q.length());
    assertEquals("https://meditation.example/0 (offline)", q.getJSONObject(0).getString("m"));
    assertEquals("https://meditation.example/79 (offline)", q.getJSONObject(79).getString("m"));
  }

  @Test
  public void playUpdateOffersImmediateFlow() {
    installedFromPlay();
    // The store offers version 2, above the installed 1 seen in the start entry, with immediate
    // updates allowed.
    AppUpdateManager.offer(2, true);
    Robolectric.buildActivity(MainActivity.class).create().start().resume();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("A new SHF CLUB is here ✦", shadowOf(d).getTitle().toString());
    click(d, DialogInterface.BUTTON_POSITIVE);
    // Update should start Play's flow with type IMMEDIATE, which the stub records.
    assertEquals(AppUpdateType.IMMEDIATE, AppUpdateManager.startedFlow().appUpdateType());
  }

  @Test
  public void playUpdateLaterSnoozesThatVersion12Hours() {
    installedFromPlay();
    AppUpdateManager.offer(2, true);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    // The snooze is stored per version as "snoozed_<code>" in the "shf" preferences, as the epoch
    // millis to ignore it until.
    long until = a.getSharedPreferences("shf", Context.MODE_PRIVATE).getLong("snoozed_2", 0);
    // Five seconds of slack cover the time spent between the click and this read.
    assertEquals(System.currentTimeMillis() + HOURS_12, until, 5000);
    assertNull(AppUpdateManager.startedFlow());

    ShadowAlertDialog.reset();
    Robolectric.buildActivity(MainActivity.class).create().start().resume();
    // Version 2 is still snoozed, so no dialog is expected.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A newer version 3 has no snooze key yet, so it is offered again.
    AppUpdateManager.offer(3, true);
    Robolectric.buildActivity(MainActivity.class).create().start().resume();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void playUpdateNeedsImmediateAllowed() {
    installedFromPlay();
    // An update is available but immediate is not allowed, so the stub's
    // isUpdateTypeAllowed(IMMEDIATE) is false and no dialog is expected.
    AppUpdateManager.offer(2, false);
    Robolectric.buildActivity(MainActivity.class).create().start().resume();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void pauseKeepsWebViewRunning() {
    installedFromPlay();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().get();
    // The stub BridgeActivity.onPause pauses the WebView, yet the test expects the shadow to have
    // seen onResume after pause.
    assertTrue(shadowOf(a.getBridge().getWebView()).wasOnResumeCalled());
  }
}
