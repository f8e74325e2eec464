/*
 * Runs the live wallpaper under Robolectric with one engine drawing into a holder's bitmap and
 * saves that image, then brings the settings activity up and saves a render of its decor view. The
 * wallpaper must be set before the service and engine start, because the engine draws as the
 * active wallpaper.
 */
package org.cynono.aeyes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (mvn -B test -Dtest=Start): Aeyes as the active wallpaper with one engine shown, then
 * its settings screen; writes what each draws to target/wallpaper.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Start {
  @Test
  public void start() throws Exception {
    Host.set_wallpaper();
    final Host.BitmapHolder holder = new Host.BitmapHolder();
    Host.start_engine(Host.start_service(), holder);
    Host.save(holder.bitmap, "target/wallpaper.png");

    final SettingsAct settings = Robolectric.setupActivity(SettingsAct.class);
    final View decor = settings.getWindow().getDecorView();
    // The decor view already has its laid-out size here because setupActivity takes the activity
    // to the visible state first.
    final Bitmap screen =
      Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    Host.save(screen, "target/settings.png");
    System.out.println("Wallpaper: target/wallpaper.png");
    System.out.println("Settings: target/settings.png");
  }
}
