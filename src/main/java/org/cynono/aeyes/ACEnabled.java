/*
 * Enables the SettingsAC component whenever a broadcast arrives while the current live wallpaper
 * comes from the org.cynono.aeyes package, and disables it otherwise; DONT_KILL_APP keeps the
 * running process alive through the change.
 */
package org.cynono.aeyes;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ACEnabled extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Check installation of AEyes as a wallpaper.
    final WallpaperInfo wi =
      WallpaperManager.getInstance(context).getWallpaperInfo();
    // Enable or disable AEyes configuration activity for the running wallpaper.
    context.getPackageManager().setComponentEnabledSetting(new ComponentName(
      "org.cynono.aeyes", "org.cynono.aeyes.SettingsAC"),
      wi == null || !wi.getPackageName().equals("org.cynono.aeyes") ?
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP);
  }
}
