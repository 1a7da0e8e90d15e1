/*
 * Lets tests send the app's https traffic for meditation.example to a local server and wait for
 * the background work a lifecycle step starts. use must run before the step whose requests should
 * be redirected.
 */
package club.telteria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

/** Test scope: points https://meditation.example at the base URL in the setting meditation.base. */
final class LocalSite {

  private LocalSite() {}

  static void use(String base) {
    System.setProperty("meditation.base", base);
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          // Other hosts fail with IOException rather than reaching the network.
          if (!"meditation.example".equals(u.getHost())) throw new IOException("not served here: " + u);
          return new URL(System.getProperty("meditation.base") + u.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {} // once per JVM; the handler reads the setting on each call
  }

  /** Runs the step, waits for the threads it starts, then runs what they posted to the main looper. */
  static void settle(Runnable step) throws InterruptedException {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    step.run();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Daemon threads are not awaited, and a new thread still running after 20 seconds is left
      // running.
      if (!before.contains(t) && !t.isDaemon()) t.join(20000);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
