/*
 * Lists attached USB devices that look like audio outputs, asks for access to them and opens them,
 * naming each device by its UsbManager device name. Open connections sit in a static map keyed by
 * that id, and a static set records ids already prompted; all public methods are synchronized.
 */
package com.fendadex.lite.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Android USB audio output device discovery, permission and access. */
public final class LiteUsbAudio {
  private static final String permissionAction = "com.fendadex.lite.android.USB_PERMISSION";
  private static final Map<String, UsbDeviceConnection> connections = new HashMap<>();
  private static final Set<String> asked = new HashSet<>();
  private static UsbManager manager(Context context) { return (UsbManager) context.getSystemService(Context.USB_SERVICE); }
  private static boolean hasAudioOutput(UsbDevice device) {
    for (int iface = 0; iface < device.getInterfaceCount(); iface++) {
      UsbInterface intf = device.getInterface(iface);
      // Only audio-class interfaces with subclass 2 are examined; a device qualifies once any of
      // them has an isochronous OUT endpoint.
      if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || intf.getInterfaceSubclass() != 2) continue;
      for (int ep = 0; ep < intf.getEndpointCount(); ep++) {
        UsbEndpoint endpoint = intf.getEndpoint(ep);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return true;
      }
    }
    return false;
  }
  public static synchronized String[] devices(Context context) {
    ArrayList<String> out = new ArrayList<>();
    UsbManager m = manager(context);
    if (m == null) return new String[0];
    for (UsbDevice d : m.getDeviceList().values()) {
      if (!hasAudioOutput(d)) continue;
      String n = d.getProductName();
      if (n == null || n.trim().isEmpty()) n = d.getManufacturerName();
      if (n == null || n.trim().isEmpty()) n = "USB";
      // Each row is tab-separated: device name, product or manufacturer name or "USB", then "1" or
      // "0" for whether permission is already granted.
      out.add(d.getDeviceName() + "\t" + n.trim() + "\t" + (m.hasPermission(d) ? "1" : "0"));
    }
    return out.toArray(new String[0]);
  }
  private static UsbDevice find(UsbManager manager, String id) {
    if (manager == null) return null;
    return manager.getDeviceList().get(id);
  }
  public static synchronized void requestPermission(Context context, String id) {
    UsbManager m = manager(context);
    UsbDevice d = find(m, id);
    // Devices that are absent or already permitted get no prompt, and other devices are prompted
    // at most once per id until forget removes it.
    if (d == null || m.hasPermission(d) || asked.contains(id)) return;
    asked.add(id);
    // The broadcast is limited to this package; FLAG_MUTABLE lets the system add the device and
    // grant result to the intent.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    m.requestPermission(d, pi);
  }
  public static synchronized int open(Context context, String id) {
    // Any earlier connection for the id is closed first; -1 means the device is gone, unpermitted
    // or failed to open.
    close(id);
    UsbManager m = manager(context);
    UsbDevice d = find(m, id);
    if (d == null || !m.hasPermission(d)) return -1;
    UsbDeviceConnection c = m.openDevice(d);
    if (c == null) return -1;
    connections.put(id, c);
    // The descriptor belongs to the connection kept in the map, so callers must stop using it once
    // close(id) runs.
    return c.getFileDescriptor();
  }
  public static synchronized void close(String id) {
    UsbDeviceConnection c = connections.remove(id);
    if (c != null) c.close();
  }
  public static synchronized void forget(String id) { asked.remove(id); }
}
