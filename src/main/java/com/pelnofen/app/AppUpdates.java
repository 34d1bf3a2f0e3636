/*
 * Checks a remote JSON release feed on a background thread and, when a newer build that this
 * device can run is listed, offers a dialog that opens the download in the browser. check first
 * gates on lifecycle, installer, a 24-hour throttle for automatic checks and a busy flag. The
 * worker thread then fetches, size-limits and validates the feed, records the success time, and
 * hands off to the UI thread, where offer or message shows dialogs. close sets a flag that every
 * UI step reads before showing anything.
 */
package com.pelnofen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
  private static final String FEED =
      "https://www.appmaker.example/apps/tabla-aventura/version.json";

  private final Activity activity;
  private final WebView game;
  private final SharedPreferences preferences;
  /**
   * Set by compareAndSet in check and cleared in the worker's finally block, so at most one fetch
   * runs at a time and overlapping calls return silently.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Set by close and read both before starting a check and again on the UI thread, so no dialog
   * appears after the activity is torn down.
   */
  private boolean closed;

  AppUpdates(Activity activity, WebView game) {
    this.activity = activity;
    this.game = game;
    preferences = activity.getSharedPreferences("update_checks", Activity.MODE_PRIVATE);
  }

  void close() {
    closed = true;
  }

  void check(boolean manual) {
    if (closed || activity.isFinishing()) return;
    String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
    // Installs from the Play Store installer package never fetch the feed; only a manual check
    // explains why.
    if ("com.android.vending".equals(installer)) {
      if (manual) message("Actualizaciones", "Esta instalación recibe sus actualizaciones desde Google Play.");
      return;
    }
    long now = System.currentTimeMillis();
    long lastSuccess = preferences.getLong("last_success", 0);
    // Automatic checks skip when the last success was under 86,400,000 ms ago; e.g. success at
    // 10:00, now 09:00 next day returns. The now >= lastSuccess test keeps a stored time in the
    // future from blocking checks.
    if (!manual && now >= lastSuccess && now - lastSuccess < 24L * 60 * 60 * 1000) return;
    if (!busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      HttpsURLConnection connection = null;
      try {
        connection = (HttpsURLConnection) new URL(FEED).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        // Redirects are not followed, so any 3xx response takes the non-200 branch below and
        // counts as a failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "PelnoFen-UpdateCheck");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Unavailable feed");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] chunk = new byte[2048];
          int count;
          while ((count = input.read(chunk)) != -1) {
            // The size test runs before each write, so the buffer never grows past 16384 bytes.
            if (body.size() + count > 16384) throw new Exception("Feed too large");
            body.write(chunk, 0, count);
          }
        }
        // Missing keys or wrongly typed values make getString or getInt throw, which ends in the
        // catch like any other failure.
        JSONObject feed = new JSONObject(new String(body.toByteArray(), "UTF-8"));
        if (!activity.getPackageName().equals(feed.getString("packageName"))) {
          throw new Exception("Wrong package");
        }
        int remoteCode = feed.getInt("versionCode");
        int minSdk = feed.getInt("minSdk");
        String versionName = feed.getString("versionName");
        String apkUrl = feed.getString("apkUrl");
        String notes = feed.optString("notes", "");
        if (remoteCode < 1 || minSdk < 24 || versionName.length() > 32 ||
            notes.length() > 1200 || !UpdatePolicy.isTrustedApk(apkUrl) ||
            !feed.getString("sha256").matches("[0-9a-fA-F]{64}")) {
          throw new Exception("Invalid release");
        }
        int installedCode =
            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // Written only after the feed validates, whether or not an update is offered, so failed
        // checks leave the throttle open for the next automatic try.
        preferences.edit().putLong("last_success", System.currentTimeMillis()).apply();
        // The activity may have finished during the fetch, so the lifecycle guard is repeated on
        // the UI thread.
        activity.runOnUiThread(() -> {
          if (closed || activity.isFinishing() || activity.isDestroyed()) return;
          if (UpdatePolicy.isNewer(installedCode, remoteCode, minSdk, Build.VERSION.SDK_INT)) {
            if (manual) offer(versionName, apkUrl, notes);
            else {
              // Automatic offers wait until the game has no open dialog element; the boolean comes
              // back as the string "true" or "false", and only "false" shows the offer.
              game.evaluateJavascript(
                  "!!document.querySelector('dialog[open]')",
                  value -> { if ("false".equals(value)) offer(versionName, apkUrl, notes); });
            }
          } else if (manual) {
            // Separates a newer release blocked only by the device's SDK from being up to date;
            // e.g. installed 5, remote 6, minSdk 33, device 30 gives the first text.
            String text = remoteCode > installedCode && minSdk > Build.VERSION.SDK_INT
                ? "La nueva versión requiere un Android más reciente. Puedes seguir practicando con esta versión."
                : "Tienes la versión " + installedVersion() + ". No hay actualizaciones disponibles.";
            message("Actualizaciones", text);
          }
        });
      } catch (Exception ignored) {
        if (manual) activity.runOnUiThread(() -> message(
            "No se pudo comprobar",
            "Revisa tu conexión e inténtalo de nuevo. Puedes seguir practicando sin internet; tu progreso está guardado."));
      } finally {
        if (connection != null) connection.disconnect();
        // Runs on every exit path, so a later check can start even after an exception.
        busy.set(false);
      }
    }, "PelnoFenUpdates").start();
  }

  private String installedVersion() {
    try {
      return activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception ignored) {
      // Fallback label used in the up-to-date message when the package lookup throws.
      return "actual";
    }
  }

  private void offer(String versionName, String apkUrl, String notes) {
    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
    new AlertDialog.Builder(activity)
        .setTitle("Nueva versión " + versionName)
        .setMessage((notes.isEmpty() ? "Hay mejoras disponibles." : notes)
            + "\n\nLa descarga se abrirá en tu navegador. Abre el APK e instálalo encima de esta app. No la desinstales ni borres sus datos: así conservarás vidas, niveles y logros.")
        .setNegativeButton("Ahora no", null)
        .setPositiveButton("Descargar actualización", (dialog, which) -> {
          // The URL is validated again at click time, right before it is handed to another app.
          if (UpdatePolicy.isTrustedApk(apkUrl)) {
            try {
              // If no app can handle the VIEW intent, the exception is caught and the user gets a
              // manual instruction instead.
              activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception ignored) {
              message("No se pudo abrir", "Abre www.appmaker.example/apps/tabla-aventura/ desde tu navegador.");
            }
          }
        })
        .show();
  }

  private void message(String title, String text) {
    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton("Entendido", null)
        .show();
  }
}
