package org.cynono.aeyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The system's part under Robolectric: the active wallpaper and an engine drawn onto a Bitmap. */
final class Host {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static void set_wallpaper() {
    shadowOf(app()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
    WallpaperManager.getInstance(app()).setWallpaperComponent(
      new ComponentName(app(), AeyesService.class));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A surface whose canvas draws onto a Bitmap of the display's size. */
  static final class BitmapHolder implements SurfaceHolder {
    final Bitmap bitmap;

    BitmapHolder() {
      final ScreenConfig scr = ScreenConfig.get_scr_conf(app());
      bitmap = Bitmap.createBitmap(scr.width, scr.height, Bitmap.Config.ARGB_8888);
    }

    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) {}
    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
  }

  /** Starts the service and one engine on a Bitmap surface, shown as the system would. */
  static WallpaperService.Engine start_engine(final AeyesService service, final BitmapHolder holder) {
    final WallpaperService.Engine engine = service.onCreateEngine();
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    set_visible(engine, true);
    return engine;
  }

  static void set_visible(final WallpaperService.Engine engine, final boolean visible) {
    ReflectionHelpers.setField(engine, "mReportedVisible", visible);
    engine.onVisibilityChanged(visible);
    idle();
  }

  static AeyesService start_service() {
    return Robolectric.setupService(AeyesService.class);
  }

  static void save(final Bitmap bitmap, final String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
