/*
 * Tests the Android shell that MainActivity puts around the bundled web game: the first page load,
 * bar colours, inset padding, link routing, back handling and lifecycle forwarding to the WebView.
 * HOME, gameOf and request are package-visible because AppUpdatesTest imports them, so changing
 * their shape affects both test classes.
 */
package com.pelnofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The bundled start page, and the page whose finish triggers automatic update checks.
   */
  static final String HOME = "file:///android_asset/www/index.html";

  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  private final WebView game = gameOf(activity);
  /**
   * The WebView's parent is the view that receives the inset padding.
   */
  private final ViewGroup root = (ViewGroup) game.getParent();
  private final ShadowWebView shadowGame = shadowOf(game);

  /** The game's WebView, inside the root that MainActivity sets as its content. */
  static WebView gameOf(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Assumes the content view's first child is a ViewGroup whose first child is the WebView; any
    // other layout makes this cast fail in both test classes.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url, boolean gesture) {
    // A main-frame, non-redirect GET, so only the URL and the gesture flag vary between calls.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void opensTheShippedGamePaddedBelowTheSystemBars() throws Exception {
    assertEquals(HOME, shadowGame.getLastLoadedUrl());
    assertTrue(game.getSettings().getJavaScriptEnabled());
    // The bundled page must carry the link that the manual update check intercepts.
    try (InputStream page = activity.getAssets().open("www/index.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8)
          .contains("href=\"pelnofen://updates\""));
    }
    assertEquals(Color.rgb(23, 107, 80), activity.getWindow().getStatusBarColor());
    assertEquals(Color.rgb(23, 107, 80), activity.getWindow().getNavigationBarColor());

    // Each side of the padding takes the inset type set there: left 30 from the cutout, top 24 and
    // bottom 48 from the bars, right 0.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .build());
    assertEquals(30, root.getPaddingLeft());
    assertEquals(24, root.getPaddingTop());
    assertEquals(0, root.getPaddingRight());
    assertEquals(48, root.getPaddingBottom());
  }

  @Test
  public void keepsGamePagesInsideAndOpensOnlyTappedHttpsLinks() {
    WebViewClient client = shadowGame.getWebViewClient();
    // Asset pages return false, so the WebView keeps loading them in place.
    assertFalse(client.shouldOverrideUrlLoading(game, request("file:///android_asset/www/ayuda.html", false)));

    // These three are all blocked, yet none opens anything: untapped https, tapped http, and a
    // tapped file URL outside the assets.
    assertTrue(client.shouldOverrideUrlLoading(game, request("https://example.org/", false)));
    assertTrue(client.shouldOverrideUrlLoading(game, request("http://example.org/", true)));
    assertTrue(client.shouldOverrideUrlLoading(game, request("file:///sdcard/x.html", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Only a tapped https link leaves the app as an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(game, request("https://example.org/", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/", browser.getDataString());
  }

  @Test
  public void backClosesAnOpenGameDialogOrElseFinishes() {
    // Back first asks the page for an open dialog; "true" keeps the activity, and only "false"
    // finishes it.
    activity.onBackPressed();
    assertTrue(shadowGame.getLastEvaluatedJavascript().contains("dialog[open]"));
    shadowGame.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    shadowGame.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseStopsTheVoiceThenResumeAndDestroyReachTheWebView() {
    // Pausing also stops the game's voice through JavaScript, besides pausing the WebView.
    controller.pause();
    assertTrue(shadowGame.getLastEvaluatedJavascript().contains("stopVoice()"));
    assertTrue(shadowGame.wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowGame.wasOnResumeCalled());
    controller.pause().stop().destroy();
    assertTrue(shadowGame.wasDestroyCalled());
  }
}
