/*
 * Checks UpdatePolicy's plain-Java rules without Android: which APK URLs count as trusted, and
 * when a release counts as newer.
 */
package com.pelnofen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  @Test
  public void trustsOnlyReleaseApksOverHttpsOnTheFeedHost() {
    assertTrue(UpdatePolicy.isTrustedApk("https://www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk"));
    // Each URL departs from the trusted form in one way: scheme, host, explicit port, user info,
    // query, fragment, suffix, dot segment, empty version, or not being a URL at all.
    String[] untrusted = {
        "http://www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk",
        "https://appmaker.example/apps/downloads/TablaAventura-1.4.2.apk",
        "https://www.appmaker.example:443/apps/downloads/TablaAventura-1.4.2.apk",
        "https://user@www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk",
        "https://www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk?v=2",
        "https://www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk#x",
        "https://www.appmaker.example/apps/downloads/TablaAventura-1.4.2.apk.zip",
        "https://www.appmaker.example/apps/downloads/../TablaAventura-1.apk",
        "https://www.appmaker.example/apps/downloads/TablaAventura-.apk",
        "no es una url",
    };
    for (String url : untrusted) assertFalse(url, UpdatePolicy.isTrustedApk(url));
  }

  @Test
  public void newerNeedsAHigherCodeThatThisDeviceCanRun() {
    // By argument position, a first value of 0, equal codes, a third value of 23 and a third value
    // above the fourth all give false, while third values of 24 and 35 against 35 give true.
    assertTrue(UpdatePolicy.isNewer(1, 2, 24, 35));
    assertTrue(UpdatePolicy.isNewer(1, 2, 35, 35));
    assertFalse(UpdatePolicy.isNewer(0, 2, 24, 35));
    assertFalse(UpdatePolicy.isNewer(2, 2, 24, 35));
    assertFalse(UpdatePolicy.isNewer(1, 2, 23, 35));
    assertFalse(UpdatePolicy.isNewer(1, 2, 36, 35));
  }
}
