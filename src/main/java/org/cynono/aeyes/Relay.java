/*
 * Bound service whose binder returns the Relay instance itself, giving same-process clients direct
 * access to its settings field.
 */
package org.cynono.aeyes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class Relay extends Service {
  Settings settings;

  final relay_Binder binder = new relay_Binder();

  class relay_Binder extends Binder {
    public Relay getService() {
      return Relay.this;
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }
}
