package com.pelnofen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Mobile host for the static game. The learning experience remains in www/;
 * this activity adds the Android lifecycle, offline asset loading and update
 * checks.
 */
public final class MainActivity extends Activity {
  /**
   * Compared by exact string in onPageFinished, so a home URL with a query or fragment does not
   * start an automatic check.
   */
  private static final String HOME = "file:///android_asset/www/index.html";

  private WebView game;
  private AppUpdates updates;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.rgb(23, 107, 80));
    getWindow().setNavigationBarColor(Color.rgb(23, 107, 80));

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(248, 250, 246));
    // On API 30 and later the padding includes display cutouts; older versions use the system
    // window insets. Returning the insets unchanged leaves them visible to child views.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safe = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      } else {
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    setContentView(root);

    WebView.setWebContentsDebuggingEnabled(false);
    game = new WebView(this);
    game.setBackgroundColor(Color.rgb(248, 250, 246));
    WebSettings settings = game.getSettings();
    settings.setJavaScriptEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      settings.setAlgorithmicDarkeningAllowed(false);
    }
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(false);
    // Created before the client is installed because both WebView callbacks use it.
    updates = new AppUpdates(this, game);

    game.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (HOME.equals(url)) updates.check(false);
      }

      @Override
      public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        Uri requested = request.getUrl();
        // The link is always consumed, but the check runs only on a user gesture, so page scripts
        // navigating on their own cannot start it.
        if ("pelnofen://updates".equals(requested.toString())) {
          if (request.hasGesture()) updates.check(true);
          return true;
        }
        // Returning false lets the WebView load bundled asset pages itself.
        if (requested.toString().startsWith("file:///android_asset/www/")) {
          return false;
        }
        // Nothing else loads in the WebView: https links tapped by the user go to an external app,
        // and everything else is dropped.
        if ("https".equals(requested.getScheme()) && request.hasGesture()) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, requested));
          } catch (Exception ignored) {
          }
        }
        return true;
      }
    });
    root.addView(game, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    game.loadUrl(HOME);
  }

  @Override
  public void onBackPressed() {
    if (game == null) {
      super.onBackPressed();
      return;
    }
    // The script returns true when it closed an open dialog; any other result, including an error,
    // finishes the activity.
    game.evaluateJavascript(
        "(function(){var modal=document.querySelector('dialog[open]');"
            + "if(modal){modal.close();return true;}return false;})()",
        value -> { if (!"true".equals(value)) finish(); });
  }

  @Override
  protected void onPause() {
    if (game != null) {
      // Calls stopVoice only if the page defines it, stopping speech before the WebView pauses.
      game.evaluateJavascript(
          "if(typeof stopVoice==='function'){stopVoice();}", null);
      game.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (game != null) game.onResume();
  }

  @Override
  protected void onDestroy() {
    // Closed before the WebView is destroyed so pending UI callbacks from the update worker skip
    // their dialogs.
    if (updates != null) updates.close();
    if (game != null) {
      game.stopLoading();
      game.destroy();
      // Cleared so the null guards in onBackPressed, onPause and onResume skip the destroyed view.
      game = null;
    }
    super.onDestroy();
  }
}
