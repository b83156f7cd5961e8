/*
 * Runs LiteActivity through launch and destroy under Robolectric. RecordingUsbManager stands in
 * for the USB manager and records each permission request. One test checks that launch starts the
 * playback service, registers the announcement on port 7000 and asks about the one ungranted
 * output, and that destroy removes the announcement.
 */
package com.fendadex.lite.android;

import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_ISOC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbManager.class)
public class LiteActivityTest {
  @Test
  public void launchStartsPlaybackAnnouncesAndAsksForOutputs() {
    Application app = RuntimeEnvironment.getApplication();
    // The recorded list is static and shared with other tests, so it is emptied first.
    RecordingUsbManager.requested.clear();
    shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
        LiteUsbAudioTest.device("/dac", "DAC", null, 2, USB_ENDPOINT_XFER_ISOC, 0x01), false);
    ActivityController<LiteActivity> launch = Robolectric.buildActivity(LiteActivity.class).setup();
    assertEquals(LitePlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // This expects the device name to resolve to "robolectric" under Robolectric's default
    // settings.
    assertEquals(7000, LiteBonjourTest.announced(app, "robolectric").getPort());
    assertEquals(List.of("/dac"), RecordingUsbManager.requested);
    launch.destroy();
    assertNull(LiteBonjourTest.announced(app, "robolectric"));
    // Clears the asked-once record so later tests can request "/dac" again.
    LiteUsbAudio.forget("/dac");
  }
}
