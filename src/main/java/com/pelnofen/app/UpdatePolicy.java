/*
 * Pure checks for the update flow: whether a download URL has the one accepted shape, and whether
 * a remote release should be offered to this device.
 */
package com.pelnofen.app;

import java.net.URI;

public final class UpdatePolicy {
  public static boolean isTrustedApk(String url) {
    try {
      URI uri = new URI(url);
      // e.g. a path of /apps/downloads/TablaAventura-1.2.3.apk on the fixed host passes, but an
      // explicit port, a query, a fragment or user info fails.
      return "https".equals(uri.getScheme()) &&
          "www.appmaker.example".equals(uri.getHost()) &&
          uri.getPort() == -1 &&
          uri.getUserInfo() == null &&
          uri.getQuery() == null &&
          uri.getFragment() == null &&
          uri.getPath().matches("/apps/downloads/TablaAventura-[0-9]+(?:\\.[0-9]+)*\\.apk");
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean isNewer(
      int installedCode, int remoteCode, int remoteMinSdk, int deviceSdk) {
    // e.g. installed 5, remote 6, minSdk 24, device 34 gives true; minSdk 35 gives false.
    return installedCode > 0 && remoteCode > installedCode &&
        remoteMinSdk >= 24 && remoteMinSdk <= deviceSdk;
  }
}
