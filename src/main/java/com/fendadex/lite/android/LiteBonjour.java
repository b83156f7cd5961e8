/*
 * Advertises this device on the local network through Android's DNS-SD registration and holds a
 * Wi-Fi multicast lock while it is advertised. start and stop share the static listener and lock,
 * and start clears the previous pair first, so at most one of each is held.
 */
package com.fendadex.lite.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

/** Minimal Bonjour/mDNS service announcement. */
public final class LiteBonjour {
  private static NsdManager.RegistrationListener listener;
  private static WifiManager.MulticastLock multicastLock;

  public static synchronized void start(Context context, String name, int port) {
    // Clearing first keeps a repeated start from leaving the earlier registration and lock behind.
    stop(context);
    NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    if (nsd == null) return;
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(name);
    info.setServiceType("_livetapelite._tcp");
    info.setPort(port);
    // Registration results are ignored; the listener is kept only because unregisterService needs
    // that same instance.
    listener = new NsdManager.RegistrationListener() {
      public void onServiceRegistered(NsdServiceInfo ignored) {}
      public void onRegistrationFailed(NsdServiceInfo ignored, int error) {}
      public void onServiceUnregistered(NsdServiceInfo ignored) {}
      public void onUnregistrationFailed(NsdServiceInfo ignored, int error) {}
    };
    nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);

    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null) {
      multicastLock = wifi.createMulticastLock("fendadex");
      // Without reference counting, the single release in stop fully frees the lock.
      multicastLock.setReferenceCounted(false);
      multicastLock.acquire();
    }
  }

  public static synchronized void stop(Context context) {
    if (listener != null) {
      NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
      if (nsd != null) {
        // Unregistration failures are swallowed so the field below is still cleared.
        try { nsd.unregisterService(listener); } catch (Exception ignored) {}
      }
      listener = null;
    }
    if (multicastLock != null) { multicastLock.release(); multicastLock = null; }
  }

  public static String deviceName(Context context) {
    String name = android.provider.Settings.Global.getString(
      context.getContentResolver(),
      android.provider.Settings.Global.DEVICE_NAME
    );
    // A name equal to Build.MODEL counts as unset, so a Global name matching the model falls
    // through to the property, Bluetooth and market-name sources in turn.
    if (name == null || name.isEmpty() || name.equals(android.os.Build.MODEL)) {
      name = systemProperty("persist.sys.device_name");
    }
    if (name.isEmpty()) {
      try {
        String bt = android.provider.Settings.Secure.getString(
          context.getContentResolver(),
          "bluetooth_name"
        );
        if (bt != null) name = bt;
      } catch (Exception ignored) {}
    }
    if (name.isEmpty()) {
      name = systemProperty("ro.product.marketname");
    }
    return name.isEmpty() ? android.os.Build.MODEL : name;
  }

  /**
   * Reads a hidden system property by reflection; a lookup failure or a null value yields an empty
   * string, never null.
   */
  private static String systemProperty(String key) {
    try {
      Class<?> properties = Class.forName("android.os.SystemProperties");
      Object value = properties.getMethod("get", String.class).invoke(null, key);
      return value == null ? "" : value.toString().trim();
    } catch (Exception ignored) { return ""; }
  }
}
