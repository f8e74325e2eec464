/*
 * Drives the wallpaper service and its engine through what the system would send: touches, sensor
 * readings, broadcasts, scroll offsets and a configuration change. Each test then checks the
 * pixels the engine drew into the shared holder's bitmap. Tests write preferences first, then
 * start() sets the wallpaper, creates the service and attaches an engine. Later preference changes
 * reach the service by broadcast followed by Host.idle(). Iris places are read back through
 * Host.iris as x and y within the eye's range, from -1 to 1.
 */
package org.cynono.aeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper's jobs: AeyesService and its engine as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
  /**
   * Every pixel and iris check reads whatever the engine last drew into this holder's bitmap.
   */
  private final Host.BitmapHolder holder = new Host.BitmapHolder();
  private AeyesService service;
  private WallpaperService.Engine engine;

  /**
   * Order matters: the wallpaper is set before the service starts, and the engine is built from
   * that service.
   */
  private void start() {
    Host.set_wallpaper();
    service = Host.start_service();
    engine = Host.start_engine(service, holder);
  }

  /**
   * Truncates float coordinates to whole pixels, so callers can pass fractions of the layout.
   */
  private int pixel(final float x, final float y) {
    return holder.bitmap.getPixel((int) x, (int) y);
  }

  /**
   * The 0.08 tolerance allows for the iris position being measured from drawn pixels rather than
   * read from the engine.
   */
  private void assertIris(final int eye, final float x, final float y) {
    final float[] at = Host.iris(holder.bitmap, eye);
    assertEquals("x of eye " + eye, x, at[0], 0.08f);
    assertEquals("y of eye " + eye, y, at[1], 0.08f);
  }

  @Test
  public void draws_the_eyes_at_the_default_or_stored_place() {
    start();
    final Params p = Host.layout();
    assertEquals(0xFFFFFFFF, pixel(2, 2)); // background
    // Points are picked as fractions of the layout: 3% down lies on the rim, 20% on the sclera and
    // half way on the iris. 1.6 widths to the right lands on the second eye's iris.
    assertEquals(0xFF000000, pixel(p.x + p.width * 0.5f, p.y + p.height * 0.03f)); // rim
    assertEquals(0xFFFFFFFF, pixel(p.x + p.width * 0.5f, p.y + p.height * 0.2f)); // sclera
    assertEquals(0xFF000000, pixel(p.x + p.width * 0.5f, p.y + p.height * 0.5f)); // iris
    assertEquals(0xFF000000, pixel(p.x + p.width * 1.6f, p.y + p.height * 0.5f)); // right iris

    // Stored places are keyed with the screen configuration's qualif prefix, so the keys must
    // carry it to be read back.
    final String qualif = ScreenConfig.get_scr_conf(Host.app()).qualif;
    Host.prefs().edit().putFloat(qualif + "x", 10).putFloat(qualif + "y", 20)
      .putFloat(qualif + "width", 100).putFloat(qualif + "height", 120).commit();
    Host.app().sendBroadcast(new Intent("org.cynono.aeyes.Prefs").putExtra("kind", 2));
    Host.idle();
    // With x 10, y 20, width 100 and height 120, the first eye's centre is (10 + 50, 20 + 60) =
    // (60, 80). The second eye starts 110 pixels on, giving x 170.
    assertEquals(0xFF000000, pixel(60, 80)); // iris of the left eye at its stored place
    assertEquals(0xFF000000, pixel(170, 80)); // and of the right eye, 1.1 widths on
    // y 150 lies below the eyes' bottom edge at 20 + 120 = 140.
    assertEquals(0xFFFFFFFF, pixel(60, 150)); // below the stored eyes
  }

  @Test
  public void irises_follow_a_finger_and_fixed_eyes_return() {
    // Only the eye keyed _l, eye 1 in the checks, gets the fixed mode, so it returns to centre on
    // release while eye 0 keeps its last look.
    Host.prefs().edit().putInt("i_no_touch_l", Params.I_NO_TOUCH_FIXED).commit();
    start();
    final Params p = Host.layout();
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 0, 0));
    // The finger is placed half of bounds right of the layout centre, which eye 0 shows as x 0.5.
    // Eye 1, lying 1.1 widths further right, sees the finger far to its left and clamps at -1.
    final float bounds = p.width * 0.2777778f;
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, p.x + p.width / 2 + bounds / 2, p.y + p.height / 2));
    Host.idle();
    assertIris(0, 0.5f, 0); // toward the finger, within its range
    assertIris(1, -1, 0); // toward it, clamped to the edge of its range
    // At x 2000 the finger is well right of both eyes, so eye 0 reaches its edge at 1.
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, 2000, p.y + p.height / 2));
    Host.idle();
    assertIris(0, 1, 0);
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_UP, 2000, 0));
    Host.idle();
    assertIris(0, 1, 0); // retained
    assertIris(1, 0, 0); // fixed at the centre
  }

  @Test
  public void untouched_eyes_look_in_their_fixed_direction() {
    // Each round gives eye 0 the direction dirs[d] and eye 1 the next one in the cycle, so each
    // eye shows all four directions once. Upper is y -1 and lower is y 1.
    final int[] dirs = {Params.I_FIXED_LEFT, Params.I_FIXED_RIGHT, Params.I_FIXED_UPPER, Params.I_FIXED_LOWER};
    final float[][] expect = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    Host.prefs().edit().putInt("i_no_touch_r", Params.I_NO_TOUCH_FIXED)
      .putInt("i_no_touch_l", Params.I_NO_TOUCH_FIXED).commit();
    start();
    for (int d = 0; d < dirs.length; ++d) {
      Host.prefs().edit().putInt("i_fixed_r", dirs[d]).putInt("i_fixed_l", dirs[(d + 1) % 4]).commit();
      Host.app().sendBroadcast(new Intent("org.cynono.aeyes.Prefs"));
      Host.idle();
      assertIris(0, expect[d][0], expect[d][1]);
      assertIris(1, expect[(d + 1) % 4][0], expect[(d + 1) % 4][1]);
    }
  }

  /**
   * Sets only the eye keyed _r, eye 0 in the checks, to follow a target; the other eye keeps its
   * default.
   */
  private void target(final int target) {
    Host.prefs().edit().putInt("i_no_touch_r", Params.I_NO_TOUCH_TARGET).putInt("i_target_r", target)
      .commit();
  }

  @Test
  public void compass_target_follows_the_magnetic_field() {
    final Sensor sensor = Host.add_sensor(Sensor.TYPE_MAGNETIC_FIELD);
    target(Params.I_TARGET_ORIENTATION);
    start();
    Host.send(sensor, 30, 0);
    assertIris(0, 1, 0);
    Host.send(sensor, 0, 30); // the field points up the device: the iris looks up
    assertIris(0, 0, -1);
    assertIris(1, 0, 0); // the other eye retains
  }

  @Test
  public void inclination_target_follows_the_tilt() {
    final Sensor sensor = Host.add_sensor(Sensor.TYPE_ACCELEROMETER);
    target(Params.I_TARGET_INCLINATION);
    start();
    // -g/2 on x shows as +0.5, so x is read against its sign and scaled by one g. 20 on y, above
    // one g, clamps to +1.
    Host.send(sensor, -SensorManager.STANDARD_GRAVITY / 2, 0); // half a g: half way
    assertIris(0, 0.5f, 0);
    Host.send(sensor, 0, 20); // more than a g: the edge
    assertIris(0, 0, 1);
  }

  @Test
  public void battery_saver_stops_and_restarts_the_wallpaper() {
    final Sensor sensor = Host.add_sensor(Sensor.TYPE_MAGNETIC_FIELD);
    target(Params.I_TARGET_ORIENTATION);
    // With the saver on and threshold 15, a charge of 15 of 100 keeps the wallpaper stopped and 16
    // lets it run.
    Host.prefs().edit().putBoolean("battery", true).putInt("level", 15).commit();
    Host.battery(15, 100);
    start();
    Host.send(sensor, 30, 0);
    assertIris(0, 0, 0); // stopped: the compass is not followed
    Host.battery(16, 100);
    Host.send(sensor, 30, 0);
    assertIris(0, 1, 0);
    Host.battery(15, 100);
    // Back at 15 the wallpaper stops again, so the reversed field at -30 is ignored and the iris
    // stays at the right edge.
    Host.send(sensor, -30, 0);
    assertIris(0, 1, 0);
  }

  @Test
  public void background_image_is_drawn_and_scrolled() throws Exception {
    start();
    // The image is twice the surface width, red on the left half and blue on the right, so the
    // scroll offset decides which colour lands at the top-left pixel.
    final Bitmap back = Bitmap.createBitmap(holder.bitmap.getWidth() * 2, holder.bitmap.getHeight(),
      Bitmap.Config.ARGB_8888);
    back.eraseColor(0xFFFF0000);
    final Canvas right = new Canvas(back);
    right.clipRect(back.getWidth() / 2, 0, back.getWidth(), back.getHeight());
    right.drawColor(0xFF0000FF);
    // The service reads the image from its files directory under the name back, and the Back
    // broadcast makes it reload.
    Host.save(back, service.getFileStreamPath("back").getPath());
    Host.app().sendBroadcast(new Intent("org.cynono.aeyes.Back"));
    Host.idle();
    assertEquals(0xFFFF0000, pixel(2, 2));
    // xOffset 1 is the far end of the scroll; with an image twice as wide, the visible part is the
    // blue right half.
    engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
    assertEquals(0xFF0000FF, pixel(2, 2));
  }

  @Test
  public void display_change_uses_its_layout_and_keeps_the_irises_place() {
    start();
    final Params p = Host.layout();
    // Leaves eye 0 at its right edge, so the check after rotation shows that place is kept.
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 0, 0));
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, 2000, p.y + p.height / 2));
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_UP, 2000, 0));
    // A rotation is delivered in the system's order: qualifier change, configuration callback,
    // holder resize, then onSurfaceChanged. The layout is then read again for the new orientation.
    RuntimeEnvironment.setQualifiers("+land");
    service.onConfigurationChanged(Host.app().getResources().getConfiguration());
    holder.resize();
    engine.onSurfaceChanged(holder, 0, holder.bitmap.getWidth(), holder.bitmap.getHeight());
    Host.idle();
    final Params land = Host.layout();
    assertTrue(land.width != p.width);
    assertEquals(0xFF000000, pixel(land.x + land.width * 0.6f, land.y + land.height * 0.03f)); // rim
    assertIris(0, 1, 0);
  }

  @Test
  public void clock_target_shows_the_hour_in_its_time_zone() {
    target(Params.I_TARGET_HOUR);
    Host.prefs().edit().putString("time_zone_r", "Asia/Kolkata").commit();
    start();
    Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    Host.idle();
    final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
    // Hours 0 to 11 plus minutes, counted in seconds and divided by 21600 (six hours), give half
    // turns. Subtracting 0.5 turns 12 o'clock to point up. At 3:00, rad = π(10800/21600 − 0.5) =
    // 0, so the iris looks at (1, 0).
    final double rad = Math.PI * ((cal.get(Calendar.HOUR) * 3600 + cal.get(Calendar.MINUTE) * 60) / 21600.0 - 0.5);
    assertIris(0, (float) Math.cos(rad), (float) Math.sin(rad));
    service.onDestroy();
  }

  @Test
  @Config(shadows = Host.DeviceVisualizer.class)
  public void sound_target_moves_with_the_sound_level() {
    target(Params.I_TARGET_AUDIO);
    Host.prefs().edit().putInt("i_aud_dir_r", Params.I_AUD_DIR_U).commit();
    Host.set_wallpaper();
    service = Host.start_service();
    // A one-element array lets the anonymous source read a level the test changes later; every
    // waveform sample is filled with that byte.
    final byte[] level = {0};
    // The source is set after the service exists but before the engine starts, so the first poll
    // already reads it.
    final Visualizer visualizer = ReflectionHelpers.getField(service, "visualizer");
    shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
      @Override
      public int getWaveForm(final byte[] waveform) {
        Arrays.fill(waveform, level[0]);
        return Visualizer.SUCCESS;
      }
    });
    engine = Host.start_engine(service, holder);
    poll();
    // Visualizer waveforms are unsigned 8-bit samples centred on 128, so byte 0 is a full swing
    // and 0x80 is silence. With direction U, loud sends eye 0 up to y -1.
    assertIris(0, 0, -1); // loud: up to the edge
    level[0] = (byte) 0x80;
    poll();
    assertIris(0, 0, 1); // silent: the other edge
  }

  /** Runs a few of the main looper's tasks: the sound is polled without end. */
  private static void poll() {
    // A fixed number of single tasks is run, since idling the looper would never finish while
    // polling keeps re-posting.
    for (int i = 0; i < 4; ++i)
      shadowOf(Looper.getMainLooper()).runOneTask();
  }

  @Test
  public void launcher_entry_follows_the_active_wallpaper() throws Exception {
    final PackageManager pm = Host.app().getPackageManager();
    // The SettingsAC alias is enabled while this wallpaper is active and disabled once another
    // takes its place.
    final ComponentName alias = new ComponentName(Host.app(), "org.cynono.aeyes.SettingsAC");
    start();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
    // Setting a plain bitmap replaces the live wallpaper; the WALLPAPER_CHANGED broadcast makes
    // the service check again and disable the alias.
    WallpaperManager.getInstance(Host.app()).setBitmap(holder.bitmap);
    Host.app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    Host.idle();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
    Host.set_wallpaper();
    Host.app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    Host.idle();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
    WallpaperManager.getInstance(Host.app()).setBitmap(holder.bitmap);
    // Destroying the engine while another wallpaper is set also disables the alias, with no
    // broadcast needed.
    engine.onDestroy();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
  }
}
