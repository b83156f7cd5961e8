/*
 * Checks LiteBonjour through Robolectric's NSD and Wi-Fi shadows. One test covers the lifecycle: a
 * second start replaces the first registration, the Wi-Fi lock count stays at one, and stop
 * releases both. The other covers the order in which deviceName picks a name. The announced helper
 * finds a registration by service name and type, and LiteActivityTest reuses it.
 */
package com.fendadex.lite.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class LiteBonjourTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** The announcement registered under the given name, or null. */
  static NsdServiceInfo announced(Context context, String name) {
    // The lookup key must match both name and the "_livetapelite._tcp" type, so a registration
    // under any other type is not found.
    ShadowNsdManager nsd = shadowOf(context.getSystemService(NsdManager.class));
    NsdServiceInfo key = new NsdServiceInfo();
    key.setServiceName(name);
    key.setServiceType("_livetapelite._tcp");
    // No listener means nothing is registered under that key, so null is returned rather than an
    // exception.
    NsdManager.RegistrationListener listener = nsd.getRegistrationListener(key);
    return listener == null ? null : nsd.getRegisteredServiceInfo(listener);
  }

  @Test
  public void startAnnouncesAndReplacesAndStopEnds() {
    WifiManager wifi = context.getSystemService(WifiManager.class);
    LiteBonjour.start(context, "First", 7000);
    assertEquals(7000, announced(context, "First").getPort());
    LiteBonjour.start(context, "Second", 7001);
    // Starting again unregisters the earlier name, so only one announcement exists at a time.
    assertNull(announced(context, "First"));
    assertEquals(7001, announced(context, "Second").getPort());
    // One lock, not two, after two starts: the restart does not take an extra Wi-Fi lock.
    assertEquals(1, shadowOf(wifi).getActiveLockCount());
    LiteBonjour.stop(context);
    assertNull(announced(context, "Second"));
    assertEquals(0, shadowOf(wifi).getActiveLockCount());
    // A second stop with nothing running must complete without error.
    LiteBonjour.stop(context);
  }

  @Test
  public void deviceNameFallsFromSettingsToBluetoothToModel() {
    ContentResolver resolver = context.getContentResolver();
    // With no settings written, the name falls back to Build.MODEL.
    assertEquals(Build.MODEL, LiteBonjour.deviceName(context));
    Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, "Studio");
    assertEquals("Studio", LiteBonjour.deviceName(context));
    Settings.Secure.putString(resolver, "bluetooth_name", "Deck");
    // A global device name equal to Build.MODEL counts as unset, so the Bluetooth name "Deck"
    // wins.
    Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, Build.MODEL);
    assertEquals("Deck", LiteBonjour.deviceName(context));
    // An empty global name also counts as unset.
    Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, "");
    assertEquals("Deck", LiteBonjour.deviceName(context));
  }
}
