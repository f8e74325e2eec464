/*
 * Loads wallpaper settings from SharedPreferences into a Params object and resets out-of-range
 * values to defaults. get_params reads the per-eye choices, colors and battery level.
 * get_params_conf reads position and size under keys prefixed by the ScreenConfig qualifier, so
 * each display configuration keeps its own layout. Both return true when they replaced a stored
 * value or computed a default layout.
 */
package org.cynono.aeyes;

import android.content.SharedPreferences;

class Params {
  // World parameters (specific to the active wallpaper).
  static final int MIN_SIZE = 10; // dpi
  // Eyes parameters (specific to the active wallpaper).
  boolean touch_dis;
  /**
   * Valid values for i_no_touch entries; the _MAX constants in each group are the highest accepted
   * index, checked on load.
   */
  static final int I_NO_TOUCH_RETAIN = 0;
  static final int I_NO_TOUCH_FIXED = 1;
  static final int I_NO_TOUCH_TARGET = 2;
  static final int I_NO_TOUCH_MAX = 2;
  /**
   * Two-entry arrays filled by get_params: index 0 reads keys with suffix 'r', index 1 keys with
   * suffix 'l'.
   */
  int[] i_no_touch;
  static final int I_FIXED_CENTER = 0;
  static final int I_FIXED_LEFT = 1;
  static final int I_FIXED_RIGHT = 2;
  static final int I_FIXED_UPPER = 3;
  static final int I_FIXED_LOWER = 4;
  static final int I_FIXED_MAX = 4;
  int[] i_fixed;
  static final int I_TARGET_ORIENTATION = 0;
  static final int I_TARGET_INCLINATION = 1;
  static final int I_TARGET_HOUR = 2;
  static final int I_TARGET_MINUTE = 3;
  static final int I_TARGET_SECOND = 4;
  static final int I_TARGET_AUDIO = 5;
  static final int I_TARGET_MAX = 5;
  int[] i_target;
  String[] time_zone;
  static final int I_AUD_DIR_R = 0;
  static final int I_AUD_DIR_L = 1;
  static final int I_AUD_DIR_U = 2;
  static final int I_AUD_DIR_D = 3;
  static final int I_AUD_DIR_MAX = 3;
  int[] i_aud_dir;
  // Preferences parameters (specific to the active wallpaper).
  int color_back;
  int color_rim;
  int color_sclera;
  int color_iris;
  boolean battery;
  int level;
  // Preferences parameters (specific to the current display).
  float x;
  float y;
  float width, height;

  static boolean get_params(final SharedPreferences sharedPrefs,
    final Params params) {
    boolean changed = false;
    // Eyes parameters.
    params.touch_dis = sharedPrefs.getBoolean("touch_dis", false);
    params.i_no_touch = new int[2];
    params.i_fixed = new int[2];
    params.i_target = new int[2];
    params.time_zone = new String[2];
    params.i_aud_dir = new int[2];
    for (int i = 0; i < 2; ++i) { // Iterate on eyes.
      final char suffix = i == 0 ? 'r' : 'l';
      params.i_no_touch[i] =
        sharedPrefs.getInt("i_no_touch_" + suffix, I_NO_TOUCH_RETAIN);
      if (params.i_no_touch[i] < 0 ||
        params.i_no_touch[i] > I_NO_TOUCH_MAX) {
        params.i_no_touch[i] = I_NO_TOUCH_RETAIN;
        changed = true;
      }
      params.i_fixed[i] =
        sharedPrefs.getInt("i_fixed_" + suffix, I_FIXED_CENTER);
      if (params.i_fixed[i] < 0 ||
        params.i_fixed[i] > I_FIXED_MAX) {
        params.i_fixed[i] = I_FIXED_CENTER;
        changed = true;
      }
      params.i_target[i] =
        sharedPrefs.getInt("i_target_" + suffix, I_TARGET_ORIENTATION);
      if (params.i_target[i] < 0 || params.i_target[i] > I_TARGET_MAX) {
        params.i_target[i] = I_TARGET_ORIENTATION;
        changed = true;
      }
      // No range check here: an absent key yields an empty string.
      params.time_zone[i] = sharedPrefs.getString("time_zone_" + suffix, "");
      params.i_aud_dir[i] =
        sharedPrefs.getInt("i_aud_dir_" + suffix, I_AUD_DIR_R);
      if (params.i_aud_dir[i] < 0 ||
        params.i_aud_dir[i] > I_AUD_DIR_MAX) {
        params.i_aud_dir[i] = I_AUD_DIR_R;
        changed = true;
      }
      if (params.touch_dis && params.i_no_touch[i] == I_NO_TOUCH_RETAIN) {
        // Disabled touch turns "retain" into "fixed".
        params.i_no_touch[i] = I_NO_TOUCH_FIXED;
        changed = true;
      }
    }
    // Preferences parameters.
    params.color_back = sharedPrefs.getInt("color_back", 0xFFFFFFFF);
    params.color_rim = sharedPrefs.getInt("color_rim", 0xFF000000);
    params.color_sclera = sharedPrefs.getInt("color_sclera", 0xFFFFFFFF);
    params.color_iris = sharedPrefs.getInt("color_iris", 0xFF000000);
    params.battery = sharedPrefs.getBoolean("battery", false);
    params.level = sharedPrefs.getInt("level", 0);
    // Valid levels are 0 to 99. For example, level 100, or battery on with level 0, resets battery
    // to false and level to 0.
    if (params.level < 0 || params.level >= 100 || // Available levels: [0-100[.
      params.battery && params.level == 0) { // Battery needs a non-zero level.
      params.battery = false;
      params.level = 0;
      changed = true;
    }
    return changed;
  }

  static boolean get_params_conf(final SharedPreferences sharedPrefs,
    final ScreenConfig scr_conf, final Params params) {
    boolean changed = false;
    // Preferences parameters.
    params.x = sharedPrefs.getFloat(scr_conf.qualif + "x",
      Float.NEGATIVE_INFINITY);
    params.y = sharedPrefs.getFloat(scr_conf.qualif + "y",
      Float.NEGATIVE_INFINITY);
    params.width = sharedPrefs.getFloat(scr_conf.qualif + "width", 0.0f);
    params.height = sharedPrefs.getFloat(scr_conf.qualif + "height", 0.0f);
    // Minimum size in pixels; for example, density 2.0 gives 20 px.
    final float min_size = scr_conf.density * MIN_SIZE;
    // The layout spans width * 2.1 horizontally and height vertically, and must fit inside the
    // screen from (x, y).
    if (params.x < 0.0f || params.y < 0.0f || params.width < min_size ||
      params.height < min_size ||
      params.x + params.width * 2.1f > scr_conf.width ||
      params.y + params.height > scr_conf.height) {
      // Both branches keep width / height at 0.75 and centre the block on the looser axis. For
      // 1080x1920: width_ is about 514.3 and height_ is 1440, so width is 514.3, height is 685.7,
      // x is 0 and y is about 617.1. For 1920x1080: width_ is about 914.3 and height_ is 810, so
      // height is 1080, width is 810, x is (1920 - 1701) / 2 = 109.5 and y is 0.
      final float width_ = scr_conf.width / 2.1f;
      final float height_ = scr_conf.height * 0.75f;
      if (width_ < height_) {
        params.width = width_;
        params.height = params.width / 0.75f;
        params.x = 0.0f;
        params.y = (scr_conf.height - params.height) / 2.0f;
      } else {
        params.height = scr_conf.height;
        params.width = height_;
        params.x = (scr_conf.width - params.width * 2.1f) / 2.0f;
        params.y = 0.0f;
      }
      changed = true;
    }
    return changed;
  }
}
