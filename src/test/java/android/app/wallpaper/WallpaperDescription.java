package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its
 * method signatures, which SDK 35's android-all lacks; without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
