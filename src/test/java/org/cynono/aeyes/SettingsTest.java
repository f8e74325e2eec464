/*
 * Drives the settings screen as a user would. After each step it checks the labels and shown
 * groups, the stored prefs and, where an engine runs, the pixels it draws. open makes the app's
 * wallpaper active first, because the screen closes itself otherwise, and it keeps the controller
 * so a test can pause the activity. List choices go through choose, which clicks a button and then
 * an item of the newest dialog. Dialog buttons go through ok, which also runs the main looper so
 * saved values reach the engine before pixels are read.
 */
package org.cynono.aeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.cynono.colorpicker.ColorPickerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's jobs: SettingsAct and SettingsPrev as the user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Kept from open so the activity's lifecycle can be driven, as the pause test does.
   */
  private ActivityController<SettingsAct> controller;
  private Activity settings;

  private void open() {
    Host.set_wallpaper();
    settings = (controller = Robolectric.buildActivity(SettingsAct.class).setup()).get();
  }

  private String text(final int id) {
    return ((TextView) settings.findViewById(id)).getText().toString();
  }

  private int visibility(final int id) {
    return settings.findViewById(id).getVisibility();
  }

  /** Clicks a button that opens a list dialog, then the list's item. */
  private AlertDialog choose(final int id, final int item) {
    // The tests pass Params constants as item positions, so each list's order follows those
    // constants.
    settings.findViewById(id).performClick();
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(dialog).clickOnItem(item);
    return dialog;
  }

  private static int pref(final String key) {
    // -1 marks a key that was never stored.
    return Host.prefs().getInt(key, -1);
  }

  @Test
  public void opens_only_in_preview_or_as_the_wallpaper_and_corrects_settings() {
    // Neither the wallpaper nor a preview: the screen finishes as soon as it is created.
    assertTrue(Robolectric.buildActivity(SettingsAct.class).create().get().isFinishing());
    // Opening must correct each of these: a no-touch choice of 7, a compass target, and a level of
    // 150 with the saver on.
    Host.prefs().edit().putInt("i_no_touch_r", 7).putInt("i_target_l", Params.I_TARGET_ORIENTATION)
      .putBoolean("battery", true).putInt("level", 150).commit();
    final Intent preview = new Intent(Host.app(), SettingsPrev.class)
      .putExtra("android.service.wallpaper.PREVIEW_MODE", true);
    settings = Robolectric.buildActivity(SettingsPrev.class, preview).setup().get();
    assertFalse(settings.isFinishing());
    assertEquals(Params.I_NO_TOUCH_RETAIN, pref("i_no_touch_r"));
    // Neither the compass nor the accelerometer is there: the hour hand instead.
    assertEquals(Params.I_TARGET_HOUR, pref("i_target_l"));
    // 150 is out of range, so the level becomes 0 and the saver is switched off with it.
    assertEquals(0, pref("level"));
    assertFalse(Host.prefs().getBoolean("battery", true));
    // A time zone gets stored for the right eye although none was set.
    assertFalse(Host.prefs().getString("time_zone_r", "").isEmpty());
  }

  @Test
  public void disabling_touch_turns_retaining_eyes_fixed() {
    open();
    assertEquals(settings.getString(R.string.no_touch_1), text(R.id.no_touch_t));
    // Turning touch off changes the label and makes retaining eyes fixed; the label on the right
    // and the stored value on the left both show it.
    settings.findViewById(R.id.touch_dis).performClick();
    assertEquals(settings.getString(R.string.no_touch_2), text(R.id.no_touch_t));
    assertEquals(settings.getString(R.string.fixed), text(R.id.no_touch_r));
    assertEquals(View.VISIBLE, visibility(R.id.fixed_g_l));
    assertTrue(Host.prefs().getBoolean("touch_dis", false));
    assertEquals(Params.I_NO_TOUCH_FIXED, pref("i_no_touch_l"));
  }

  @Test
  public void untouched_eye_choice_shows_its_sub_choices() {
    open();
    // Choosing a target shows the target group in place of the fixed group; choosing fixed swaps
    // them back.
    choose(R.id.no_touch_r, Params.I_NO_TOUCH_TARGET);
    assertEquals(settings.getString(R.string.target), text(R.id.no_touch_r));
    assertEquals(View.VISIBLE, visibility(R.id.target_g_r));
    assertEquals(View.GONE, visibility(R.id.fixed_g_r));
    assertEquals(Params.I_NO_TOUCH_TARGET, pref("i_no_touch_r"));
    choose(R.id.no_touch_r, Params.I_NO_TOUCH_FIXED);
    assertEquals(View.VISIBLE, visibility(R.id.fixed_g_r));
    assertEquals(View.GONE, visibility(R.id.target_g_r));
  }

  @Test
  public void fixed_direction_is_chosen() {
    Host.prefs().edit().putInt("i_no_touch_l", Params.I_NO_TOUCH_FIXED).commit();
    open();
    // The item position is the stored constant itself, as the pref assert shows.
    choose(R.id.fixed_l, Params.I_FIXED_UPPER);
    assertEquals(settings.getString(R.string.upper), text(R.id.fixed_l));
    assertEquals(Params.I_FIXED_UPPER, pref("i_fixed_l"));
  }

  @Test
  public void target_is_chosen_among_the_available_ones() {
    // Only the accelerometer is present, so the orientation entry is disabled while inclination
    // and audio stay enabled.
    Host.add_sensor(Sensor.TYPE_ACCELEROMETER);
    Host.prefs().edit().putInt("i_no_touch_l", Params.I_NO_TOUCH_TARGET).commit();
    open();
    final AlertDialog dialog = choose(R.id.target_l, Params.I_TARGET_AUDIO);
    // The dialog is read after its item was clicked, and its adapter still tells which entries
    // were enabled.
    final ListAdapter items = dialog.getListView().getAdapter();
    assertFalse(items.isEnabled(Params.I_TARGET_ORIENTATION));
    assertTrue(items.isEnabled(Params.I_TARGET_INCLINATION));
    assertTrue(items.isEnabled(Params.I_TARGET_AUDIO));
    assertEquals(Params.I_TARGET_AUDIO, pref("i_target_l"));
    assertEquals(settings.getString(R.string.audio), text(R.id.target_l));
    assertEquals(View.VISIBLE, visibility(R.id.aud_dir_g_l));
    assertEquals(View.GONE, visibility(R.id.time_zone_g_l));
    // A clock target swaps the sound-direction group for the time-zone group.
    choose(R.id.target_l, Params.I_TARGET_MINUTE);
    assertEquals(View.VISIBLE, visibility(R.id.time_zone_g_l));
    assertEquals(View.GONE, visibility(R.id.aud_dir_g_l));
  }

  @Test
  public void time_zone_is_chosen_from_the_list() {
    Host.prefs().edit().putInt("i_no_touch_r", Params.I_NO_TOUCH_TARGET)
      .putInt("i_target_r", Params.I_TARGET_HOUR).commit();
    open();
    assertEquals(View.VISIBLE, visibility(R.id.time_zone_g_r));
    settings.findViewById(R.id.time_zone_r).performClick();
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    final ListAdapter items = dialog.getListView().getAdapter();
    int tokyo = 0;
    // The list shows city names; Tokyo is found by its label, while the stored value is the full
    // zone id.
    while (!items.getItem(tokyo).toString().equals("Tokyo"))
      ++tokyo;
    shadowOf(dialog).clickOnItem(tokyo);
    assertEquals("Tokyo", text(R.id.time_zone_r));
    assertEquals("Asia/Tokyo", Host.prefs().getString("time_zone_r", ""));
  }

  @Test
  public void sound_direction_is_chosen() {
    Host.prefs().edit().putInt("i_no_touch_l", Params.I_NO_TOUCH_TARGET)
      .putInt("i_target_l", Params.I_TARGET_AUDIO).commit();
    open();
    assertEquals(View.VISIBLE, visibility(R.id.aud_dir_g_l));
    choose(R.id.aud_dir_l, Params.I_AUD_DIR_U);
    assertEquals(settings.getString(R.string.aud_dir_u), text(R.id.aud_dir_l));
    assertEquals(Params.I_AUD_DIR_U, pref("i_aud_dir_l"));
  }

  private static void ok(final AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Followed by idle so whatever the click queued on the main looper has run before the asserts.
    Host.idle();
  }

  private static String message() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void colours_are_picked_saved_and_drawn() {
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    open();
    Host.start_engine(Host.start_service(), holder);
    settings.findViewById(R.id.set_colors).performClick();
    final AlertDialog colors = ShadowAlertDialog.getLatestAlertDialog();
    final ListView list = colors.findViewById(R.id.list);
    // Four parts, row 3 being the iris, which starts black and so shows R:0.
    assertEquals(4, list.getAdapter().getCount());
    final View row = list.getAdapter().getView(3, null, list);
    assertEquals(settings.getString(R.string.iris), ((TextView) row.findViewById(R.id.part)).getText());
    assertEquals("R:0", ((TextView) row.findViewById(R.id.r)).getText());
    list.performItemClick(row, 3, 3);
    Host.idle();
    final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    final ColorPickerView view = picker.findViewById(R.id.picker);
    final EditText r = picker.findViewById(R.id.r);
    final EditText g = picker.findViewById(R.id.g);
    // The picker opens on the part's current colour, black.
    assertEquals(0xFF000000, view.getColor());
    // A drag to the top right of the square, on the hue strip's red: full red.
    view.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2));
    // The down at the centre lies left of the strip, which starts at 0.875 of the width, so the
    // gesture edits the square. At 0.86 of the width, x / square_w = 0.86 / 0.84375 > 1 gives
    // saturation 1. y = 0 gives value 1, and hue 0, kept from black, makes it red.
    view.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, view.getWidth() * 0.86f, 0));
    assertEquals(0xFFFF0000, view.getColor());
    // The RGB fields follow the picker.
    assertEquals("255", r.getText().toString());
    assertEquals(0xFFFF0000, ((GradientDrawable) picker.findViewById(R.id.color).getBackground())
      .getColor().getDefaultColor());
    // The picker follows the fields too: G 255 on top of red gives yellow.
    g.setText("255");
    assertEquals(0xFFFFFF00, view.getColor());
    // 256 is out of range, so the picker stays open with the message naming R.
    r.setText("256");
    ok(picker);
    assertEquals(settings.getString(R.string.r_inv), message());
    assertTrue(picker.isShowing());
    // Leading spaces are accepted; with G already 255, R 0 gives green.
    r.setText(" 0");
    ok(picker);
    assertFalse(picker.isShowing());
    ok(colors);
    // The colours dialog's OK stores the colour, and the running engine redraws with it: the
    // centre of eye 0 is now green.
    assertEquals(0xFF00FF00, Host.prefs().getInt("color_iris", 0));
    final Params p = Host.layout();
    assertEquals(0xFF00FF00, holder.bitmap.getPixel((int) (p.x + p.width / 2), (int) (p.y + p.height / 2)));
  }

  @Test
  public void background_image_is_set_through_a_picker_and_unset() throws Exception {
    open();
    // No app answers the image pick yet, so the screen shows back_nf instead of starting one.
    settings.findViewById(R.id.set_back).performClick();
    assertEquals(settings.getString(R.string.back_nf), message());

    final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
      .addCategory(Intent.CATEGORY_OPENABLE);
    final ResolveInfo crop = new ResolveInfo();
    crop.activityInfo = new ActivityInfo();
    crop.activityInfo.packageName = crop.activityInfo.name = "crop";
    // An app named crop is registered for GET_CONTENT of openable images, so the next click starts
    // it for a result.
    shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(pick, crop);
    settings.findViewById(R.id.set_back).performClick();
    final Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
    // The request names its output file through MediaStore.EXTRA_OUTPUT. The test writes a green
    // PNG there itself, in the picker's place.
    final String output = ((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
    final Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    image.eraseColor(0xFF00FF00);
    Host.save(image, output);
    shadowOf(settings).receiveResult(started, Activity.RESULT_OK, new Intent());
    // On RESULT_OK the image is kept as the file back among the app's files, and the frame and
    // unset button appear.
    assertTrue(settings.getFileStreamPath("back").exists());
    assertEquals(View.VISIBLE, visibility(R.id.back_frm));
    assertEquals(View.VISIBLE, visibility(R.id.unset_back));

    settings.findViewById(R.id.unset_back).performClick();
    // Unsetting asks first; after OK the file is gone and the frame hidden.
    assertEquals(settings.getString(R.string.unset_msg), message());
    ok(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(settings.getFileStreamPath("back").exists());
    assertEquals(View.GONE, visibility(R.id.back_frm));

    // The picker's result reaches a screen made anew after the process died.
    Host.save(image, output);
    // A new activity, not the one that started the picker, gets the result with request code 0 and
    // an empty intent. It still finds the image, so the output path is one that a fresh instance
    // locates again.
    final Settings made_anew = Robolectric.buildActivity(SettingsAct.class).setup().get();
    made_anew.onActivityResult(0, Activity.RESULT_OK, new Intent());
    assertTrue(made_anew.getFileStreamPath("back").exists());
    assertEquals(View.VISIBLE, made_anew.findViewById(R.id.back_frm).getVisibility());
  }

  @Test
  public void battery_level_is_checked_before_it_is_saved() {
    open();
    ((CheckBox) settings.findViewById(R.id.battery)).setChecked(true);
    // With the saver checked, an empty level gives level_inv2.
    settings.onBackPressed();
    assertEquals(settings.getString(R.string.level_inv2), message());
    final EditText level = settings.findViewById(R.id.level);
    level.setText("100");
    // 100 gives level_inv1 and keeps the screen open.
    settings.onBackPressed();
    assertEquals(settings.getString(R.string.level_inv1), message());
    assertFalse(settings.isFinishing());
    // 20 passes: the screen closes, storing both the level and the saver setting.
    level.setText("20");
    settings.onBackPressed();
    assertTrue(settings.isFinishing());
    assertEquals(20, pref("level"));
    assertTrue(Host.prefs().getBoolean("battery", false));
  }

  @Test
  public void invalid_battery_level_shows_a_toast_when_the_screen_is_left() {
    open();
    ((EditText) settings.findViewById(R.id.level)).setText("150");
    // Pausing with 150 in the field shows level_inv3 in a toast with its own text view; the stored
    // level stays 0.
    controller.pause();
    final View toast = ShadowToast.getLatestToast().getView();
    assertEquals(settings.getString(R.string.level_inv3), ((TextView) toast.findViewById(R.id.text)).getText());
    assertEquals(0, pref("level"));
  }

  @Test
  public void position_and_size_are_edited_over_the_wallpaper() {
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    open();
    Host.start_engine(Host.start_service(), holder);
    Host.bind_relay();
    final Params p = Host.layout();
    settings.findViewById(R.id.pos_size).performClick();
    Host.idle();
    // The editor hides the main panel, leaving touches on root to move and size the eyes.
    assertEquals(View.INVISIBLE, visibility(R.id.main));

    final View root = settings.findViewById(R.id.root);
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 100, 100)); // drag 20 down
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_MOVE, 100, 120));
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_UP, 100, 120));
    Host.idle();
    final Params moved = Host.layout();
    // The saved layout moves by exactly the drag, and the engine redraws: 22 pixels below the old
    // top is now black.
    assertEquals(p.y + 20, moved.y, 0.01f);
    assertEquals(0xFF000000, holder.bitmap.getPixel((int) (p.x + p.width / 2), (int) (p.y + 22)));

    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, 100, 100)); // spread 200 to 240
    root.dispatchTouchEvent(Host.touch2(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 100, 300));
    // The fingers go from 200 apart (100 and 300) to 240 apart (80 and 320), a ratio of 1.2. The
    // height scales by it while, as asserted, the width stays.
    root.dispatchTouchEvent(Host.touch2(MotionEvent.ACTION_MOVE, 100, 80, 100, 320));
    root.dispatchTouchEvent(Host.touch2(MotionEvent.ACTION_POINTER_UP, 100, 80, 100, 320));
    root.dispatchTouchEvent(Host.touch(MotionEvent.ACTION_UP, 100, 80));
    Host.idle();
    assertEquals(moved.height * 1.2f, Host.layout().height, 0.01f);
    assertEquals(moved.width, Host.layout().width, 0.01f);

    final RoboMenu menu = new RoboMenu(settings);
    // While the editor is open, the menu offers to turn the pointer on.
    assertTrue(settings.onPrepareOptionsMenu(menu));
    assertEquals(settings.getString(R.string.pointer_on), menu.findItem(R.id.pointer).getTitle());
    shadowOf(settings).clickMenuItem(R.id.pointer);
    assertEquals(View.VISIBLE, visibility(R.id.pointer));

    // Back leaves the editor, not the screen: the main panel returns, the pointer hides and the
    // activity stays open.
    settings.onBackPressed();
    assertEquals(View.VISIBLE, visibility(R.id.main));
    assertEquals(View.GONE, visibility(R.id.pointer));
    assertFalse(settings.isFinishing());
  }
}
