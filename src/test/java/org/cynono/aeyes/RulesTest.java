/*
 * Drives the corrections and limits that stored settings, the settings screen and the wallpaper
 * apply on their own. These cover out-of-range values, a layout that no longer fits, the battery
 * threshold, screen rotation, disabled touch, field validation and the preview surface. Each test
 * writes prefs first, then loads them through Params or starts the screen or engine through Host.
 * It then reads back prefs, dialog messages or pixels of the engine's bitmap. Iris positions are
 * compared with a tolerance of 0.08, since they are averaged from drawn pixels.
 */
package org.cynono.aeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

/** The rules that the jobs rest on, each on a path that no job's test takes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test
  public void stored_settings_out_of_range_get_their_defaults() {
    final Params p = new Params();
    // touch_dis is set as well, because it decides what an invalid i_no_touch value turns into
    // (see the comment below).
    Host.prefs().edit().putInt("i_fixed_r", -1).putInt("i_target_l", 6).putInt("i_aud_dir_r", 4)
      .putInt("i_no_touch_l", 3).putBoolean("touch_dis", true).commit();
    // A true result goes with a stored value having been replaced; the in-range 99 below returns
    // false.
    assertTrue(Params.get_params(Host.prefs(), p));
    assertEquals(Params.I_FIXED_CENTER, p.i_fixed[0]);
    assertEquals(Params.I_TARGET_ORIENTATION, p.i_target[1]);
    assertEquals(Params.I_AUD_DIR_R, p.i_aud_dir[0]);
    assertEquals(Params.I_NO_TOUCH_FIXED, p.i_no_touch[1]); // invalid, retain, then fixed: no touch
    // clear() drops the earlier keys, so only the battery settings are in play: a saver at level 0
    // is switched off.
    Host.prefs().edit().clear().putBoolean("battery", true).putInt("level", 0).commit();
    assertTrue(Params.get_params(Host.prefs(), p));
    assertFalse(p.battery);
    Host.prefs().edit().putInt("level", 100).commit();
    assertTrue(Params.get_params(Host.prefs(), p));
    // 100 is out of range and falls back to 0; 99 is kept.
    assertEquals(0, p.level);
    Host.prefs().edit().putInt("level", 99).commit();
    assertFalse(Params.get_params(Host.prefs(), p));
    assertEquals(99, p.level);
  }

  @Test
  public void stored_layout_is_kept_only_while_it_fits_the_display() {
    final ScreenConfig scr = new ScreenConfig();
    // 800 by 320 at density 2, so 10 dp is 20 pixels; the qualifier q prefixes the stored keys.
    scr.width = 800;
    scr.height = 320;
    scr.density = 2;
    scr.qualif = "q";
    final Params p = new Params();
    Host.prefs().edit().putFloat("qx", 10).putFloat("qy", 0).putFloat("qwidth", 200)
      .putFloat("qheight", 320).commit();
    // 10 + 2.1 × 200 = 430 fits in 800 and the height of 320 fits in 320, so the layout is kept
    // and the result is false.
    assertFalse(Params.get_params_conf(Host.prefs(), scr, p));
    assertEquals(200, p.width, 0);
    Host.prefs().edit().putFloat("qheight", 19).commit(); // under 10 dp
    // 19 is below 20 pixels, so the stored layout is dropped for the default.
    assertTrue(Params.get_params_conf(Host.prefs(), scr, p));
    // Wider than tall: the eyes take the full height, centred across.
    assertEquals(320, p.height, 0.01f);
    assertEquals(240, p.width, 0.01f);
    assertEquals(0, p.y, 0);
    // The two eyes span 2.1 widths: (800 - 504) / 2 = 148.
    assertEquals((800 - 240 * 2.1f) / 2, p.x, 0.01f);
    Host.prefs().edit().putFloat("qheight", 320).putFloat("qx", 381).commit(); // past the right edge
    // 381 + 2.1 × 200 = 801 passes 800, so the layout is reset again and the result is true.
    assertTrue(Params.get_params_conf(Host.prefs(), scr, p));
  }

  /** Starts the wallpaper with the right eye on the compass; returns its sensor. */
  private static Sensor compass(final Host.BitmapHolder holder) {
    final Sensor sensor = Host.add_sensor(Sensor.TYPE_MAGNETIC_FIELD);
    // The magnetic sensor is added before the engine starts.
    Host.prefs().edit().putInt("i_no_touch_r", Params.I_NO_TOUCH_TARGET).commit();
    Host.set_wallpaper();
    Host.start_engine(Host.start_service(), holder);
    return sensor;
  }

  private static float[] follows(final Host.BitmapHolder holder, final Sensor sensor) {
    // Sends a reading of x 30, y 0, then measures the drawn iris of eye 0.
    Host.send(sensor, 30, 0);
    return Host.iris(holder.bitmap, 0);
  }

  @Test
  public void battery_threshold_counts_in_the_scale_and_leaving_the_saver_runs_again() {
    // The saver threshold is 15 %.
    Host.prefs().edit().putBoolean("battery", true).putInt("level", 15).commit();
    Host.battery(39, 255); // 15.3 %
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    final Sensor sensor = compass(holder);
    // At 15.3 % the saver is not running, so the iris follows the reading to the edge of its
    // range, 1.
    assertEquals(1, follows(holder, sensor)[0], 0.08f);
    Host.battery(38, 255); // 14.9 %
    // Below the threshold the engine has no sensor listener left.
    assertTrue(shadowOf(Host.sensor_manager()).getListeners().isEmpty());
    Host.prefs().edit().putBoolean("battery", false).commit();
    // This broadcast makes the wallpaper reread its prefs; with the saver off, its listeners come
    // back.
    Host.app().sendBroadcast(new Intent("org.cynono.aeyes.Prefs"));
    Host.idle();
    assertFalse(shadowOf(Host.sensor_manager()).getListeners().isEmpty());
  }

  @Test
  public void compass_follows_the_screen_rotation() {
    // With the display turned a quarter, the reading (30, 0), which the battery test sees at x =
    // 1, lands at (0, -1).
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    final float[] at = follows(holder, compass(holder));
    assertEquals(0, at[0], 0.08f);
    assertEquals(-1, at[1], 0.08f);
  }

  @Test
  public void disabled_touch_is_ignored_by_the_wallpaper() {
    Host.prefs().edit().putBoolean("touch_dis", true).commit();
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    Host.set_wallpaper();
    final WallpaperService.Engine engine = Host.start_engine(Host.start_service(), holder);
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 0, 0));
    // A drag of 2000 pixels would push the iris to its edge if touch were handled; it stays
    // centred.
    engine.onTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, 2000, 0));
    Host.idle();
    assertEquals(0, Host.iris(holder.bitmap, 0)[0], 0.08f);
  }

  private static Activity open() {
    Host.set_wallpaper();
    // SettingsAct stays open only while the app's service is the active wallpaper, hence
    // set_wallpaper first.
    return Robolectric.setupActivity(SettingsAct.class);
  }

  private static String message() {
    // The message of the newest dialog, where validation errors appear.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void battery_level_field_rules() {
    final Activity settings = open();
    final EditText level = settings.findViewById(R.id.level);
    // Text that is not a number gives level_inv1 even with the checkbox off.
    level.setText("x");
    settings.onBackPressed();
    assertEquals(settings.getString(R.string.level_inv1), message());
    level.setText(" 30 "); // without the checkbox: kept, saver off
    settings.onBackPressed();
    assertTrue(settings.isFinishing());
    assertEquals(30, Host.prefs().getInt("level", 0));
    assertFalse(Host.prefs().getBoolean("battery", true));
  }

  @Test
  public void picker_fields_name_the_invalid_one() {
    final Activity settings = open();
    settings.findViewById(R.id.set_colors).performClick();
    final ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
    list.performItemClick(null, 0, 0);
    final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    final int[] fields = {R.id.r, R.id.g, R.id.b};
    final int[] errors = {R.string.r_inv, R.string.g_inv, R.string.b_inv};
    for (int i = 0; i < 3; ++i) {
      ((EditText) picker.findViewById(fields[i])).setText(i == 1 ? "" : "-1");
      // Each pass makes just one field invalid (G by emptying it) and expects the message that
      // names that field. The field is then set to 7, so the next pass has a single fault.
      picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertEquals(settings.getString(errors[i]), message());
      ((EditText) picker.findViewById(fields[i])).setText("7");
    }
    ((EditText) picker.findViewById(R.id.r)).setText("a");
    ((EditText) picker.findViewById(R.id.b)).setText("256");
    // With two fields invalid at once (R not a number, B over 255), the combined rgb_inv message
    // appears and the picker stays open.
    picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(settings.getString(R.string.rgb_inv), message());
    assertTrue(picker.isShowing());
  }

  @Test
  public void target_on_a_missing_sensor_is_corrected() {
    // Only the accelerometer is present: the orientation target on the right falls back to
    // inclination, while the audio target on the left is kept.
    Host.add_sensor(Sensor.TYPE_ACCELEROMETER);
    Host.prefs().edit().putInt("i_target_r", Params.I_TARGET_ORIENTATION)
      .putInt("i_target_l", Params.I_TARGET_AUDIO).commit();
    open();
    assertEquals(Params.I_TARGET_INCLINATION, Host.prefs().getInt("i_target_r", -1));
    assertEquals(Params.I_TARGET_AUDIO, Host.prefs().getInt("i_target_l", -1));
  }

  @Test
  public void preview_mode_edits_over_the_preview_surface() {
    // The extra marks the launch as the system's wallpaper preview, where the screen opens without
    // being the active wallpaper.
    final Intent preview = new Intent(Host.app(), SettingsPrev.class)
      .putExtra("android.service.wallpaper.PREVIEW_MODE", true);
    final Activity settings = Robolectric.buildActivity(SettingsPrev.class, preview).setup().get();
    Host.start_service();
    Host.bind_relay();
    settings.findViewById(R.id.pos_size).performClick();
    Host.idle();
    final SurfaceView surface = settings.findViewById(R.id.surface);
    assertEquals(View.VISIBLE, surface.getVisibility());
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    // The preview surface's callbacks receive a BitmapHolder, so the preview draws into a bitmap
    // the test can read.
    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
      callback.surfaceCreated(holder);
    final int[] off = new int[2];
    // The layout is in display coordinates while the surface starts at the root's place on screen,
    // so that offset is subtracted.
    settings.findViewById(R.id.root).getLocationOnScreen(off);
    final Params p = Host.layout();
    final int x = (int) (p.x + p.width / 2) - off[0];
    // 5 pixels below the top of eye 0, at its horizontal centre: on the black rim.
    final int y = (int) p.y + 5 - off[1];
    assertEquals(0xFF000000, holder.bitmap.getPixel(x, y)); // the rim
    final View root = settings.findViewById(R.id.root);
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 100, 100));
    // A one-finger drag of 50 pixels down; the rim moves with it, leaving white at y and black at
    // y + 50.
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, 100, 150));
    Host.idle();
    assertEquals(0xFFFFFFFF, holder.bitmap.getPixel(x, y)); // the rim moved down
    assertEquals(0xFF000000, holder.bitmap.getPixel(x, y + 50));
  }
}
