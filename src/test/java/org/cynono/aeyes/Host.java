/*
 * Helpers play the system's part around the wallpaper in tests. They make the app's service the
 * active wallpaper and feed it sensor readings, battery broadcasts and touches. They also run an
 * engine whose drawing lands in a Bitmap that iris reads back. Helpers that deliver work through
 * the main looper end with idle, so receivers and redraws have run before a test asserts. A
 * typical test sets prefs, calls set_wallpaper, then start_engine with a BitmapHolder, then sends
 * input and measures pixels. layout and iris read the prefs as they stand at the moment of the
 * call.
 */
package org.cynono.aeyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Visualizer;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/** The system's part under Robolectric: the active wallpaper and an engine drawn onto a Bitmap. */
final class Host {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static void set_wallpaper() {
    // setWallpaperComponent is checked for this permission, so it is granted through the shadow
    // first.
    shadowOf(app()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
    WallpaperManager.getInstance(app()).setWallpaperComponent(
      new ComponentName(app(), AeyesService.class));
  }

  static SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE.
    return app().getSharedPreferences("settings", 0);
  }

  /** The eyes' position and size for the current display, as the wallpaper computes them. */
  static Params layout() {
    final Params params = new Params();
    Params.get_params_conf(prefs(), ScreenConfig.get_scr_conf(app()), params);
    return params;
  }

  /**
   * Where the drawn iris of eye i (0 on the left) stands: the centre of the dark pixels inside its
   * sclera, less the eye's centre, in units of the iris' range (bounds, vertically times the
   * eye's oblateness): 1 is the edge of the range.
   */
  static float[] iris(final Bitmap bitmap, final int i) {
    final Params p = layout();
    // Each eye is one width wide and the second starts 1.1 widths after the first. With x = 148
    // and width 240 the centres are at 268 and 532.
    final float cx = p.x + p.width * (0.5f + 1.1f * i);
    final float cy = p.y + p.height * 0.5f;
    // The scan covers an ellipse of 0.39 of the eye's width and height around the centre, which
    // keeps it inside the sclera.
    final float rx = p.width * 0.39f;
    final float ry = p.height * 0.39f;
    float sx = 0, sy = 0;
    int n = 0;
    for (int y = (int) (cy - ry); y <= cy + ry; ++y)
      for (int x = (int) (cx - rx); x <= cx + rx; ++x) {
        final float ex = (x - cx) / rx;
        final float ey = (y - cy) / ry;
        // A pixel counts as iris when its red is below 128; a white sclera, with red 255, is left
        // out.
        if (ex * ex + ey * ey <= 1 && Color.red(bitmap.getPixel(x, y)) < 128) {
          sx += x;
          sy += y;
          ++n;
        }
      }
    // The iris' range is 0.2777778 of the width. Dividing by it maps an iris at the edge of that
    // range to 1; vertically, the range shrinks by height / width.
    final float bounds = p.width * 0.2777778f;
    return new float[] {(sx / n - cx) / bounds, (sy / n - cy) / (bounds * p.height / p.width)};
  }

  static MotionEvent touch(final int action, final float x, final float y) {
    // A single-pointer event at time 0 with no meta state.
    return MotionEvent.obtain(0, 0, action, x, y, 0);
  }

  /** A touch of two fingers, ids 0 and 1; for ACTION_POINTER_*, the second one moves. */
  static MotionEvent touch2(final int action, final float x0, final float y0, final float x1, final float y1) {
    final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    coords[0].x = x0;
    coords[0].y = y0;
    coords[1].x = x1;
    coords[1].y = y1;
    // Pointer index 1 goes into the action's index bits, so ACTION_POINTER_DOWN and
    // ACTION_POINTER_UP name the second finger. The trailing arguments are meta state 0 and
    // precisions 1, then device, edge flags, source and flags, all 0.
    return MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
      new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
  }

  static SensorManager sensor_manager() {
    return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
  }

  static Sensor add_sensor(final int type) {
    final Sensor sensor = ShadowSensor.newInstance(type);
    // Tests add sensors before starting the engine or opening settings, which then find them.
    shadowOf(sensor_manager()).addSensor(sensor);
    return sensor;
  }

  /** A reading of the sensor with these x and y values, handed to its listeners. */
  static void send(final Sensor sensor, final float x, final float y) {
    // The third value is always 0 and the timestamp is fixed at 1. The idle call afterwards lets
    // work the listeners queued on the main looper run before the test looks.
    shadowOf(sensor_manager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
      .setSensor(sensor).setTimestamp(1).setValues(new float[] {x, y, 0}).build());
    idle();
  }

  /** The sticky battery broadcast, as the system sends it. */
  static void battery(final int level, final int scale) {
    // Being sticky, the broadcast still reaches a receiver registered later, carrying the last
    // level and scale.
    app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    idle();
  }

  static void idle() {
    // Runs every task that is due on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A surface whose canvas draws onto a Bitmap of the display's size. */
  static final class BitmapHolder implements SurfaceHolder {
    Bitmap bitmap;

    BitmapHolder() {
      // The bitmap has to exist before the first lockCanvas call.
      resize();
    }

    /** Takes the display's new size, as the system does before onSurfaceChanged. */
    void resize() {
      final ScreenConfig scr = ScreenConfig.get_scr_conf(app());
      // A new bitmap replaces the old one, so a caller still holding the old reference sees no
      // later drawing.
      bitmap = Bitmap.createBitmap(scr.width, scr.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each lock wraps the same bitmap in a new Canvas, and posting does nothing, so a drawing is
     * in the bitmap as soon as it is made.
     */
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
    /**
     * The frame is always the bitmap's full size.
     */
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
  }

  /** Starts the service and one engine on a Bitmap surface, shown as the system would. */
  static WallpaperService.Engine start_engine(final AeyesService service, final BitmapHolder holder) {
    final WallpaperService.Engine engine = service.onCreateEngine();
    // The calls follow the system's order: create, surface created, then visible.
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    set_visible(engine, true);
    return engine;
  }

  static void set_visible(final WallpaperService.Engine engine, final boolean visible) {
    // Engine.isVisible reads mReportedVisible, which only the system sets. Without this line, the
    // engine would still see itself as hidden after onVisibilityChanged.
    ReflectionHelpers.setField(engine, "mReportedVisible", visible);
    engine.onVisibilityChanged(visible);
  }

  static AeyesService start_service() {
    return Robolectric.setupService(AeyesService.class);
  }

  /** Lets bindService reach Relay; Android calls onServiceDisconnected only when a service dies. */
  static void bind_relay() {
    final Relay relay = Robolectric.setupService(Relay.class);
    final ShadowApplication shadow = shadowOf(app());
    // Any bindService for an Intent naming Relay gets the binder from Relay's own onBind.
    shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), Relay.class),
      new ComponentName(app(), Relay.class), relay.onBind(null));
    shadow.setUnbindServiceCallsOnServiceDisconnected(false);
  }

  static void save(final Bitmap bitmap, final String path) throws Exception {
    try (FileOutputStream out = new FileOutputStream(path)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** The device's capture-size range, which Robolectric's Visualizer leaves to the device. */
  @Implements(Visualizer.class)
  public static class DeviceVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
      return new int[] {128, 1024};
    }
  }
}
