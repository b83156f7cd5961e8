/*
 * Shadows UsbManager and UsbDeviceConnection and records activity in static lists that tests read
 * and clear. Permission requests are only recorded and never answered. Opening still delegates to
 * Robolectric's shadow.
 */
package com.fendadex.lite.android;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/** Test shadows that record the permission requests and the connections opened and closed. */
@Implements(UsbManager.class)
public class RecordingUsbManager extends ShadowUsbManager {
  /**
   * Static and shared by all tests, so each test must clear these lists.
   */
  static final List<String> requested = new ArrayList<>();
  static final List<UsbDeviceConnection> opened = new ArrayList<>();
  static final List<UsbDeviceConnection> closed = new ArrayList<>();

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) { requested.add(device.getDeviceName()); }

  @Implementation
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    // Delegates to the parent shadow, so the real connection object is returned and also recorded.
    UsbDeviceConnection c = super.openDevice(device);
    opened.add(c);
    return c;
  }

  @Implements(UsbDeviceConnection.class)
  public static class Connection extends ShadowUsbDeviceConnection {
    /**
     * Robolectric injects the shadowed connection, so the closed list holds the same objects as
     * the opened list.
     */
    @RealObject private UsbDeviceConnection real;

    @Implementation
    protected void close() { closed.add(real); }
  }
}
