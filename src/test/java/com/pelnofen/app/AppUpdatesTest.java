package com.pelnofen.app;

import static com.pelnofen.app.MainActivityTest.HOME;
import static com.pelnofen.app.MainActivityTest.gameOf;
import static com.pelnofen.app.MainActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the update checks from MainActivity against a stand-in feed: MockWebServer is the JVM's
 * https proxy, tunnels the CONNECT to www.appmaker.example and serves the feed over TLS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  /**
   * The APK URL the feed offers and that the positive button must open; its host and downloads
   * path match the form UpdatePolicyTest accepts.
   */
  private static final String APK = "https://www.appmaker.example/apps/downloads/TablaAventura-2.0.apk";
  /**
   * A valid release with versionCode 2, minSdk 24 and a 64-character hex sha256; tests derive the
   * failing variants with String.replace, which changes every match in this text.
   */
  private static final String RELEASE = "{\"packageName\":\"com.pelnofen.app\",\"versionCode\":2,"
      + "\"minSdk\":24,\"versionName\":\"2.0\",\"apkUrl\":\"" + APK + "\",\"sha256\":\""
      + "ab".repeat(32) + "\",\"notes\":\"Nuevos niveles\"}";

  private final MockWebServer server = new MockWebServer();
  /**
   * Saved so stopTheFeed can put back the factory that other tests expect.
   */
  private final SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  private final WebView game = gameOf(activity);
  private final ShadowWebView shadowGame = shadowOf(game);
  private final WebViewClient client = shadowGame.getWebViewClient();
  /**
   * The preferences where the check keeps "last_success", which the tests read and seed directly.
   */
  private final SharedPreferences checks = activity.getSharedPreferences("update_checks", Context.MODE_PRIVATE);

  @Before
  public void serveTheFeed() throws Exception {
    // A path length of 0 lets this authority sign only leaf certificates such as the site's.
    HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
    // The subject alternative name matches the host in the tunnelled request, so hostname
    // verification passes even though the socket really goes to localhost.
    HeldCertificate site = new HeldCertificate.Builder()
        .addSubjectAlternativeName("www.appmaker.example").signedBy(authority).build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory());
    // The client factory trusts just the generated authority, so HttpsURLConnection accepts the
    // server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(authority.certificate()).build().sslSocketFactory());
    server.start();
    // With these proxy properties, HttpsURLConnection sends a CONNECT to the server first; the
    // port is only known after start().
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
  }

  @After
  public void stopTheFeed() {
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
    server.close();
  }

  /** Each check opens its own tunnel: the feed's answer closes the connection. */
  private void serve(MockResponse feed) {
    // The first answer accepts the CONNECT and the second is served over TLS inside it.
    // "Connection: close" stops reuse, so every check consumes a new pair and adds 2 to the
    // request count.
    server.enqueue(new MockResponse.Builder().inTunnel().build());
    server.enqueue(new MockResponse.Builder(feed).addHeader("Connection", "close").build());
  }

  private void serve(String body) {
    serve(new MockResponse.Builder().body(body).build());
  }

  /** Waits for the check thread, then runs what it posted to the UI thread. */
  private static void settle() throws InterruptedException {
    // Finds the check thread by name among all live threads and joins it. If no check was started,
    // nothing waits.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("PelnoFenUpdates".equals(thread.getName())) thread.join();
    }
    // Idling the main looper runs the dialog or callback the thread posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private AlertDialog manualCheck() throws InterruptedException {
    // The true gesture flag marks the link as tapped; true means the WebView does not load the URL
    // itself.
    assertTrue(client.shouldOverrideUrlLoading(game, request("pelnofen://updates", true)));
    settle();
    // This returns whatever dialog was shown last, which may be from an earlier check if this one
    // showed none.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(AlertDialog dialog, int button) {
    // Idling after the click runs any work that the button handler posts.
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void homePageOffersANewerReleaseOnceNoGameDialogIsOpen() throws Exception {
    serve(RELEASE);
    client.onPageFinished(game, HOME);
    settle();
    // Before offering, the check asks the page whether a game dialog is open: "true" shows
    // nothing, while "false" shows the offer titled with versionName.
    assertEquals("!!document.querySelector('dialog[open]')", shadowGame.getLastEvaluatedJavascript());
    shadowGame.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowGame.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Nueva versión 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test
  public void automaticChecksWaitADayAfterASuccessOnly() throws Exception {
    // The seeded success lies an hour in the future, yet the check still fetches (2 requests) and
    // stores a current time below it.
    long later = System.currentTimeMillis() + 3_600_000;
    checks.edit().putLong("last_success", later).apply();
    serve(RELEASE);
    client.onPageFinished(game, HOME);
    settle();
    assertEquals(2, server.getRequestCount());
    long success = checks.getLong("last_success", 0);
    assertTrue(success < later);

    // After that success, neither the home page nor ayuda.html fetches again, so the queued 503 is
    // still waiting. The manual check then consumes it, fails, and leaves last_success unchanged.
    serve(new MockResponse.Builder().code(503).build());
    client.onPageFinished(game, HOME);
    client.onPageFinished(game, "file:///android_asset/www/ayuda.html");
    settle();
    assertEquals(2, server.getRequestCount());

    assertEquals("No se pudo comprobar", shadowOf(manualCheck()).getTitle());
    assertEquals(success, checks.getLong("last_success", 0));
  }

  @Test
  public void googlePlayInstallsAndClosedActivitiesNeverFetch() throws Exception {
    serve(RELEASE);
    // With the Play Store installer recorded, the manual check answers with a Google Play message.
    activity.getPackageManager().setInstallerPackageName("com.pelnofen.app", "com.android.vending");
    client.onPageFinished(game, HOME);
    assertTrue(message(manualCheck()).contains("Google Play"));

    activity.getPackageManager().setInstallerPackageName("com.pelnofen.app", null);
    // A destroyed activity does not fetch on page finish either; the final count of 0 covers both
    // halves of this test.
    controller.pause().stop().destroy();
    client.onPageFinished(game, HOME);
    settle();
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void manualCheckAnswersOnlyATappedLink() throws Exception {
    serve(RELEASE);
    // An untapped link is still consumed, but it starts no check.
    assertTrue(client.shouldOverrideUrlLoading(game, request("pelnofen://updates", false)));
    settle();
    assertEquals(0, server.getRequestCount());

    AlertDialog offer = manualCheck();
    assertEquals("Nueva versión 2.0", shadowOf(offer).getTitle());
    assertTrue(message(offer).startsWith("Nuevos niveles"));

    // An equal code gives the "no updates" message, which names the installed version 1.0.
    serve(RELEASE.replace("\"versionCode\":2", "\"versionCode\":1"));
    assertEquals("Tienes la versión 1.0. No hay actualizaciones disponibles.", message(manualCheck()));

    // A minSdk of 36, above the SDK Robolectric runs, gives the "requires newer Android" message.
    serve(RELEASE.replace("\"minSdk\":24", "\"minSdk\":36"));
    assertTrue(message(manualCheck()).startsWith("La nueva versión requiere un Android más reciente."));
  }

  @Test
  public void invalidFeedsFailTheCheck() throws Exception {
    // Each feed must fail on its own: a redirect, a body padded with 16384 spaces, a foreign
    // package, a sha256 with non-hex characters (the replace also alters the APK file name), and
    // an APK outside the downloads path.
    MockResponse[] feeds = {
        new MockResponse.Builder().code(302).addHeader("Location", "/version.json").build(),
        new MockResponse.Builder().body(RELEASE + " ".repeat(16384)).build(),
        new MockResponse.Builder().body(RELEASE.replace("com.pelnofen.app", "com.otra.app")).build(),
        new MockResponse.Builder().body(RELEASE.replace("ab", "zz")).build(),
        new MockResponse.Builder().body(RELEASE.replace("apps/downloads", "otra")).build(),
    };
    for (MockResponse feed : feeds) {
      serve(feed);
      assertEquals("No se pudo comprobar", shadowOf(manualCheck()).getTitle());
    }
    // No failed check writes last_success, so it stays at its default of 0.
    assertEquals(0, checks.getLong("last_success", 0));
  }

  @Test
  public void offerOpensTheApkInTheBrowser() throws Exception {
    serve(RELEASE);
    AlertDialog offer = manualCheck();
    // The negative button closes the offer without starting any activity.
    click(offer, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(offer.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());

    serve(RELEASE);
    // The positive button starts ACTION_VIEW on the feed's apkUrl.
    click(manualCheck(), DialogInterface.BUTTON_POSITIVE);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(APK, browser.getDataString());

    // With activity checking on, a start that no activity can handle throws, and the app answers
    // with a "No se pudo abrir" dialog.
    shadowOf(activity.getApplication()).checkActivities(true);
    serve(RELEASE);
    click(manualCheck(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("No se pudo abrir", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
