/*
 * Tests LiteUsbAudio's listing, permission requests and connections against fake devices
 * registered with Robolectric's USB shadow. The device helper builds one audio-class interface
 * holding one endpoint, with subclass, transfer type and address as parameters, so each case
 * varies one property. RecordingUsbManager and its Connection shadow count requests, opens and
 * closes. Those static lists are cleared before each test.
 */
package com.fendadex.lite.android;

import static android.hardware.usb.UsbConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingUsbManager.class, RecordingUsbManager.Connection.class})
public class LiteUsbAudioTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final UsbManager usb = context.getSystemService(UsbManager.class);

  /** An audio-class device with one interface of the given subclass, holding one endpoint. */
  static UsbDevice device(String name, String product, String maker, int subclass, int type, int address) {
    // Subclass 2 is USB audio streaming and 1 is audio control; only streaming interfaces qualify
    // as outputs.
    UsbInterface intf = new UsbInterface(0, 0, null, USB_CLASS_AUDIO, subclass, 0);
    // Bit 0x80 of an endpoint address marks direction IN, so 0x81 describes an input and 0x01 to
    // 0x03 outputs.
    intf.setEndpoints(new Parcelable[] {new UsbEndpoint(address, type, 192, 1)});
    UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
    config.setInterfaces(new Parcelable[] {intf});
    return new UsbDevice.Builder(name, 1, 2, 0, 0, 0, maker, product, "1.0",
        new UsbConfiguration[] {config}, "s", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() { public String getSerial(String pkg) { return "s"; } });
  }

  private void add(String name, String product, String maker, int subclass, int type, int address, boolean permitted) {
    // The permitted flag sets what hasPermission reports, and that value appears as the "1" or "0"
    // flag.
    shadowOf(usb).addOrUpdateUsbDevice(device(name, product, maker, subclass, type, address), permitted);
  }

  @Before
  public void clear() {
    RecordingUsbManager.requested.clear();
    RecordingUsbManager.opened.clear();
    RecordingUsbManager.closed.clear();
  }

  @Test
  public void devicesListsAudioOutputsWithLabelAndPermission() {
    // The trailing space is trimmed, giving label "DAC".
    add("/dac", "DAC ", "Maker", 2, USB_ENDPOINT_XFER_ISOC, 0x01, true);
    // With no product name, the maker becomes the label.
    add("/maker", null, "Maker", 2, USB_ENDPOINT_XFER_ISOC, 0x02, false);
    // A blank product and no maker fall back to the label "USB".
    add("/blank", " ", null, 2, USB_ENDPOINT_XFER_ISOC, 0x03, false);
    // Excluded: control subclass 1. The next two are excluded for an IN endpoint and for bulk
    // transfer.
    add("/control", "Control", null, 1, USB_ENDPOINT_XFER_ISOC, 0x01, true);
    add("/mic", "Mic", null, 2, USB_ENDPOINT_XFER_ISOC, 0x81, true);
    add("/bulk", "Bulk", null, 2, USB_ENDPOINT_XFER_BULK, 0x01, true);
    String[] listed = LiteUsbAudio.devices(context);
    // Sorted because the listing order is not fixed.
    Arrays.sort(listed);
    assertArrayEquals(new String[] {"/blank\tUSB\t0", "/dac\tDAC\t1", "/maker\tMaker\t0"}, listed);
  }

  @Test
  public void requestPermissionAsksOncePerIdUntilForgotten() {
    add("/new", "DAC", null, 2, USB_ENDPOINT_XFER_ISOC, 0x01, false);
    add("/permitted", "DAC", null, 2, USB_ENDPOINT_XFER_ISOC, 0x01, true);
    LiteUsbAudio.requestPermission(context, "/new");
    // Repeating a request for the same id must not ask again.
    LiteUsbAudio.requestPermission(context, "/new");
    LiteUsbAudio.requestPermission(context, "/permitted");
    // Already-permitted and unknown ids produce no request.
    LiteUsbAudio.requestPermission(context, "/unknown");
    assertEquals(List.of("/new"), RecordingUsbManager.requested);
    // Forgetting the id lets the next request go through again.
    LiteUsbAudio.forget("/new");
    LiteUsbAudio.requestPermission(context, "/new");
    assertEquals(List.of("/new", "/new"), RecordingUsbManager.requested);
    // Forgotten again so the static record does not leak into other tests.
    LiteUsbAudio.forget("/new");
  }

  @Test
  public void openKeepsOneConnectionPerIdUntilClosed() {
    add("/locked", "DAC", null, 2, USB_ENDPOINT_XFER_ISOC, 0x01, false);
    add("/dac", "DAC", null, 2, USB_ENDPOINT_XFER_ISOC, 0x01, true);
    // Both an unknown id and a device without permission give -1.
    assertEquals(-1, LiteUsbAudio.open(context, "/unknown"));
    assertEquals(-1, LiteUsbAudio.open(context, "/locked"));
    assertEquals(0, LiteUsbAudio.open(context, "/dac"));
    // A second open makes a new connection and closes the earlier one, so one connection per id is
    // held.
    assertEquals(0, LiteUsbAudio.open(context, "/dac"));
    assertEquals(2, RecordingUsbManager.opened.size());
    assertEquals(RecordingUsbManager.opened.subList(0, 1), RecordingUsbManager.closed);
    LiteUsbAudio.close("/dac");
    // Closing the id closes the remaining connection, so every opened connection is now closed.
    assertEquals(RecordingUsbManager.opened, RecordingUsbManager.closed);
  }
}
