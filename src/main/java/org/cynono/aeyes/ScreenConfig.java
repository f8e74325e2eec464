/*
 * Captures the default display's pixel size and density, and builds qualif, a key prefix that
 * keeps stored layouts separate per display configuration. qualif joins the width, the height and
 * the hex float bits of xdpi and ydpi, then appends the rotation when it is available.
 */
package org.cynono.aeyes;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import java.lang.reflect.Method;

class ScreenConfig {
  int width, height;
  float density;
  int densityDpi;
  String qualif;

  static ScreenConfig get_scr_conf(final Context context) {
    final ScreenConfig scr_conf = new ScreenConfig();
    final WindowManager wm =
      (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    final Display d = wm.getDefaultDisplay();
    final DisplayMetrics dm = new DisplayMetrics();
    d.getMetrics(dm);
    scr_conf.width = dm.widthPixels;
    scr_conf.height = dm.heightPixels;
    scr_conf.density = dm.density;
    scr_conf.densityDpi = dm.densityDpi;
    // For example, 1080x1920 starts "1080.1920." followed by the two hex strings with no separator
    // between them.
    scr_conf.qualif =
      Integer.toString(dm.widthPixels) + "." + Integer.toString(dm.heightPixels) +
      "." + Integer.toHexString(Float.floatToIntBits(dm.xdpi)) +
      Integer.toHexString(Float.floatToIntBits(dm.ydpi));
    // Below FROYO, or when the reflective call fails, qualif carries no rotation, so all rotations
    // share one key.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      try {
        // Display.getRotation is looked up by reflection.
        final Method getRotation = d.getClass().getMethod("getRotation");
        final int rotation = (Integer) getRotation.invoke(d);
        scr_conf.qualif += Integer.toString(rotation);
      } catch (Exception ex) {
        // Keep the qualifier without rotation.
      }
    }
    return scr_conf;
  }
}
