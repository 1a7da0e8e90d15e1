/*
 * Runs MainActivity against a SiteServer on a free loopback port, with LocalSite sending
 * meditation.example there, to test the diagnostics upload to /api/diag and the version check on
 * /android/version.json. Each test gets a fresh temp version file at versionCode 1, which it may
 * rewrite before resuming. resumed() runs resume inside settle, so the requests and the dialogs or
 * preference writes they post are done before any assertion.
 */
package club.telteria.app;

import static club.telteria.app.MainActivityTest.HOURS_12;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;

import meditation.SiteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log upload and the site update check, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

  private Path version;
  private SiteServer site;
  private String base;

  @Before
  public void startSite() throws Exception {
    version = Files.createTempFile("version", ".json");
    Files.writeString(version, "{\"versionCode\":1}");
    // Port 0 lets the system pick a free port, which is read back for the base URL.
    site = new SiteServer(0, version);
    base = "http://127.0.0.1:" + site.http.getAddress().getPort();
    // The JVM-wide handler is installed only once, so each test just replaces the base it reads.
    LocalSite.use(base);
  }

  @After
  public void stopSite() throws Exception {
    site.http.stop(0);
    Files.delete(version);
  }

  private static ActivityController<MainActivity> resumed() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
    LocalSite.settle(c::resume);
    return c;
  }

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  @Test
  public void uploadPostsQueueAndClearsItOn200() throws Exception {
    MainActivityTest.setOnline(true);
    resumed();
    assertEquals(1, site.received.size());
    JSONObject body = new JSONObject(site.received.get(0));
    assertEquals("nativelog", body.getString("kind"));
    assertTrue(body.getBoolean("app"));
    assertEquals(1, body.getLong("v"));
    assertEquals("v1 online", body.getJSONArray("entries").getJSONObject(0).getString("m"));
    assertEquals(0, MainActivityTest.queue().length());
  }

  @Test
  public void uploadKeepsEntriesLoggedDuringItWhenQueueIsFull() throws Exception {
    MainActivityTest.setOnline(true);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
    WebView wv = c.get().getBridge().getWebView();
    WebViewClient client = shadowOf(wv).getWebViewClient();
    // The start entry plus 80 pages is 81, so the queue sits at its 80-entry cap before the
    // upload.
    for (int i = 0; i < 80; i++) client.onPageFinished(wv, "https://meditation.example/" + i);
    // This context answers the upload only after logging one more page, so that entry arrives
    // mid-upload while the queue is full.
    site.http.createContext("/during/api/diag", ex -> {
      client.onPageFinished(wv, "https://meditation.example/sit");
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    // The /during prefix routes the upload to the context above; the version request finds no
    // context there and gets HttpServer's 404.
    LocalSite.use(base + "/during");
    LocalSite.settle(c::resume);
    // The 80 sent entries are pages 0 to 79, and adding "sit" during the upload evicts page 0,
    // leaving pages 1 to 79 plus "sit". Dropping the first 80 by position would empty the queue,
    // so the expected length of 1 requires removing just the sent entries.
    assertEquals(1, MainActivityTest.queue().length());
    assertEquals("page: https://meditation.example/sit", MainActivityTest.lastEntry());
  }

  @Test
  public void uploadKeepsQueueOnOtherStatus() throws Exception {
    MainActivityTest.setOnline(true);
    // No context matches /missing/api/diag, so the upload gets 404 and the start entry is expected
    // to stay.
    LocalSite.use(base + "/missing");
    resumed();
    assertEquals("start: v1 online", MainActivityTest.lastEntry());
  }

  @Test
  public void uploadSendsNothingForEmptyQueue() throws Exception {
    MainActivityTest.setOnline(true);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
    // commit writes synchronously, so the queue is empty, with the start entry gone, before resume
    // could upload.
    app().getSharedPreferences("shflog", Context.MODE_PRIVATE).edit().putString("q", "[]").commit();
    LocalSite.settle(c::resume);
    assertTrue(site.received.isEmpty());
  }

  @Test
  public void updateDialogOpensPlayUrlElseUrl() throws Exception {
    Files.writeString(version, "{\"versionCode\":2,\"versionName\":\"1.1\",\"notes\":\"Softer bells\","
      + "\"playUrl\":\"market://details?id=club.telteria.app\",\"url\":\"https://meditation.example/shf-1.1.apk\"}");
    ActivityController<MainActivity> c = resumed();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("A new SHF CLUB is here ✦", shadowOf(d).getTitle().toString());
    assertEquals("Version 1.1 is ready.\n\nSofter bells\n\nTap Update, let it download, then open the file to install.",
      shadowOf(d).getMessage().toString());
    MainActivityTest.click(d, DialogInterface.BUTTON_POSITIVE);
    // With playUrl present, Update opens it rather than url.
    assertEquals("market://details?id=club.telteria.app", shadowOf(c.get()).getNextStartedActivity().getDataString());

    // Without playUrl the plain url is opened; version 2 shows again because Update set no snooze.
    Files.writeString(version, "{\"versionCode\":2,\"url\":\"https://meditation.example/shf-1.1.apk\"}");
    c = resumed();
    MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("https://meditation.example/shf-1.1.apk", shadowOf(c.get()).getNextStartedActivity().getDataString());
  }

  @Test
  public void updateLaterSnoozesThatVersion12Hours() throws Exception {
    Files.writeString(version, "{\"versionCode\":2}");
    resumed();
    MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    // This is the same key as the Play path, "snoozed_2", so both update sources share one snooze
    // per version.
    long until = app().getSharedPreferences("shf", Context.MODE_PRIVATE).getLong("snoozed_2", 0);
    assertEquals(System.currentTimeMillis() + HOURS_12, until, 5000);
    ShadowAlertDialog.reset();
    resumed();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void requiredUpdateIgnoresSnoozeAndCannotBeDismissed() throws Exception {
    // A live snooze for version 2 is in place before the required update is fetched.
    app().getSharedPreferences("shf", Context.MODE_PRIVATE).edit()
      .putLong("snoozed_2", System.currentTimeMillis() + HOURS_12).commit();
    Files.writeString(version, "{\"versionCode\":2,\"required\":true}");
    resumed();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(shadowOf(d).isCancelable());
    // The Later button is hidden, and the Back key cannot cancel the dialog.
    assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  public void noDialogWithoutNewerVersionAndNoCheckAgainWithin30Minutes() throws Exception {
    ActivityController<MainActivity> c = resumed();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    Files.writeString(version, "{\"versionCode\":2}");
    // The file now offers version 2, so any new check on this resume would show a dialog.
    c.pause();
    LocalSite.settle(c::resume);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
