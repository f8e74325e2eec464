/*
 * Runs a live wallpaper that draws two eyes whose irises follow a chosen target: touch, compass
 * heading, device tilt, one clock hand, audio loudness, or a fixed spot. The timer, sensors and
 * audio poller write per-eye iris offsets into iris_x/iris_y under touch_lock, and only while
 * touch is TOUCH_OFF, so a finger or a position drag takes priority. Each update calls post_draw,
 * which queues one message on draw_handler; the handler then repaints every engine surface and the
 * preview. A broadcast from the settings side drives prefs_receiver, which reloads Params and
 * creates or drops the wanted inputs. set_enabled then registers or pauses those inputs as
 * visibility, battery level and position-adjust mode change.
 */
package org.cynono.aeyes;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public final class AeyesService extends WallpaperService {

	private static final String COPYRIGHT = "Aeyes, Copyright (C) 2012 Example Author";

	/**
	 * Moves the iris of every eye set to a clock target to the tip of that hand, on a circle of
	 * radius bounds flattened by oblateness. It is run by clock_timer every clock_period ms and
	 * also directly after time broadcasts, touch release and geometry changes.
	 */
	private class clock_TimerTask extends TimerTask {

		@Override
		public void run() {
			// Skipped while a finger or a drag owns the irises, so the clock never fights the
			// touch position.
			synchronized( touch_lock ) {
				if( touch == TOUCH_OFF ) {
					Calendar cal;
					long ms;
					float rad;
					for( int i = 0; i < 2; i++ ) {
						if( params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET ) {
							cal = Calendar.getInstance(
								TimeZone.getTimeZone(params.time_zone[i])
							);
							switch( params.i_target[i] ) {
							case Params.I_TARGET_SECOND:												// 秒針
								ms = (cal.get(Calendar.SECOND) * 1000) + cal.get(Calendar.MILLISECOND);
								// The angle starts at -π/2, which is straight up because screen y
								// grows downward. Example: at 15 s the value is π·(15000/30000 −
								// 0.5) = 0, so cos gives +bounds and the iris points right, at
								// "3".
								rad = (float)Math.PI * ((ms / 30000.0f) - 0.5f);
								break;

							case Params.I_TARGET_MINUTE:												// 分針
								// Seconds into the hour, 0..3599, over half that span (1800), give
								// one full turn per hour.
								ms = (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
								rad = (float)Math.PI * ((ms / 1800.0f) - 0.5f);
								break;

							case Params.I_TARGET_HOUR:												// 時針
								// Calendar.HOUR is 0..11, so the sum counts seconds into the
								// 12-hour dial; dividing by 21600 (6 h) gives one turn per 12 h.
								ms = (cal.get(Calendar.HOUR) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
								rad = (float)Math.PI * ((ms / 21600.0f) - 0.5f);
								break;

							default:
								continue;
							}
							// The vertical part is scaled by oblateness (height/width), so the tip
							// follows the eye's ellipse rather than a circle.
							iris_x[i] = bounds * FloatMath.cos(rad);
							iris_y[i] = bounds * FloatMath.sin(rad) * oblateness;
						}
					}
					// Called even when no eye changed, which just repaints.
					post_draw();
				}
			}
		}
	}

	private clock_TimerTask clock_task;

	/**
	 * Does the real painting on the thread that created it in onCreate, which is the service's
	 * main thread, so timer and sensor threads never touch a surface directly.
	 */
	@SuppressLint("HandlerLeak")
	private class draw_Handler extends Handler {

		/**
		 * Every message repaints every engine surface, then the settings preview if one is
		 * attached; post_draw keeps at most one message queued.
		 */
		public void handleMessage( Message msg ) {
			for( AeyesEngine engine: engines ) {
				engine.my_draw();
			}
			if( preview_holder != null ) {
				draw( preview_holder, preview_off_x, preview_off_y, preview_base );
			}
		}
	}

	private draw_Handler draw_handler;

	/**
	 * Points the compass-target irises along the magnetic field's in-plane direction. Only the
	 * direction is kept, so the iris always sits on the edge of its range.
	 */
	private class mag_SensorEventListener implements SensorEventListener {

		@Override
		public void onSensorChanged( SensorEvent event ) {
			synchronized( touch_lock ) {
				if( touch == TOUCH_OFF ) {
					float xf = event.values[0];
					float yf = event.values[1];
					float xe;
					float ye;
					// Remaps the sensor's device axes into screen axes for the current display
					// rotation, with y flipped so that positive means downward on screen.
					switch( rotation ) {
					case Surface.ROTATION_90:
						xe = -yf;
						ye = -xf;
						break;

					case Surface.ROTATION_180:
						xe = -xf;
						ye = yf;
						break;

					case Surface.ROTATION_270:
						xe = yf;
						ye = xf;
						break;

					default:
						xe = xf;
						ye = -yf;
					}
					// Normalises the in-plane field vector to length bounds. Example: field (3, 4)
					// gives a magnitude of 5, so the ratio is bounds/5 and the offset becomes
					// (0.6·bounds, 0.8·bounds·oblateness) before the axis signs are applied.
					float ratio = bounds / FloatMath.sqrt((xf * xf) + (yf * yf));
					xe *= ratio;
					ye *= oblateness * ratio;											// 縦方向は目の扁平率に合わせる
					for( int i = 0; i < 2; i++ ) {
						if((params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET) && (params.i_target[i] == Params.I_TARGET_ORIENTATION)) {
							iris_x[i] = xe;
							iris_y[i] = ye;
						}
					}
					post_draw();
				}
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		}
	}

	private mag_SensorEventListener mag_listener = null;

	/**
	 * Moves the tilt-target irises in the direction the device leans, further the more it leans.
	 * The mapping signs are the reverse of the compass listener's, so the iris slides "downhill".
	 */
	private class acc_SensorEventListener implements SensorEventListener {

		@Override
		public void onSensorChanged( SensorEvent event ) {
			synchronized( touch_lock ) {
				if( touch == TOUCH_OFF ) {
					float xf = event.values[0];
					float yf = event.values[1];
					float xe;
					float ye;
					switch( rotation ) {
					case Surface.ROTATION_90:
						xe = yf;
						ye = xf;
						break;

					case Surface.ROTATION_180:
						xe = xf;
						ye = -yf;
						break;

					case Surface.ROTATION_270:
						xe = -yf;
						ye = -xf;
						break;

					default:
						xe = -xf;
						ye = yf;
					}
					// Dividing by at least STANDARD_GRAVITY keeps the offset inside bounds.
					// Example: an in-plane reading of g/2 gives half of bounds, and a flat device
					// (about 0, 0) centres the iris; a shaken device with more than g of in-plane
					// force is capped at bounds.
					float ratio = bounds / Math.max(FloatMath.sqrt((xf * xf) + (yf * yf)), SensorManager.STANDARD_GRAVITY);
					xe *= ratio;
					ye *= oblateness * ratio;											// 縦方向は目の扁平率に合わせる
					for( int i = 0; i < 2; i++ ) {
						if((params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET) && (params.i_target[i] == Params.I_TARGET_INCLINATION)) {
							iris_x[i] = xe;
							iris_y[i] = ye;
						}
					}
					post_draw();
				}
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		}
	}

	private acc_SensorEventListener acc_listener = null;

	/**
	 * Applies a settings change; the integer extra "kind" selects how much to redo. Any value
	 * other than 1 or 2, including the 0 that onCreate passes, takes the full path that also
	 * creates or drops the sensor listeners, clock timer, audio poller and battery watch.
	 */
	private class prefs_BroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			// kind 2 only recomputes the screen-dependent geometry and keeps the loaded Params.
			int kind = intent.getIntExtra("kind", 0);
			if( kind == 2 ) {
				params_conf();
			} else {
				Params.get_params(prefs, params);
				iris_paint.setColor(params.color_iris);
				// kind 1 reloads values that only change colours, so repainting the cached bases
				// is enough.
				if( kind == 1 ) {
					draw_base_all();
					post_draw();
				} else {
					// Geometry is recomputed before the inputs are set up, so their first updates
					// use the new bounds and oblateness.
					params_conf();
					synchronized( enabled_lock ) {
						for( AeyesEngine engine: engines ) {
							engine.setTouchEventsEnabled(!params.touch_dis && enabled);
						}
					}
					// Cancels any drag or touch in progress, because the touch mode may just have
					// changed.
					synchronized( touch_lock ) {
						touch = TOUCH_OFF;
					}

					// A listener object exists exactly while some eye wants that input; whether it
					// is registered follows enabled, and set_enabled flips that registration later
					// without re-creating it.
					if( ((params.i_no_touch[0] == Params.I_NO_TOUCH_TARGET) && (params.i_target[0] == Params.I_TARGET_ORIENTATION)) ||
						((params.i_no_touch[1] == Params.I_NO_TOUCH_TARGET) && (params.i_target[1] == Params.I_TARGET_ORIENTATION)) ) {
						if( (mag_listener == null) && (magnetic_field != null) ) {
							synchronized( enabled_lock ) {				// OnSensorChanged コールバックを確実に転送する
								mag_listener = new mag_SensorEventListener();
								// Registering doubles as an availability test. A false result
								// leaves mag_listener null, so this target silently does nothing.
								if( sens_man.registerListener(mag_listener, magnetic_field, SensorManager.SENSOR_DELAY_UI) ) {
									if( !enabled ) {					// 不要だとは思うが, 転送が漏れないように無効化
										sens_man.unregisterListener(mag_listener);
									}
								} else {								// 使用できない
									mag_listener = null;
								}
							}
						}
					} else {
						if( mag_listener != null ) {
							synchronized( enabled_lock ) {				// OnSensorChanged コールバックを確実に停止する
								if( enabled ) {
									sens_man.unregisterListener(mag_listener);
								}
								mag_listener = null;					// 資源の解放
							}
						}
					}
					if( ((params.i_no_touch[0] == Params.I_NO_TOUCH_TARGET) && (params.i_target[0] == Params.I_TARGET_INCLINATION)) ||
						((params.i_no_touch[1] == Params.I_NO_TOUCH_TARGET) && (params.i_target[1] == Params.I_TARGET_INCLINATION)) ) {
						if( (acc_listener == null) && (accelerometer != null) ) {
							synchronized( enabled_lock ) {				// OnSensorChanged コールバックを確実に転送する
								acc_listener = new acc_SensorEventListener();
								if( sens_man.registerListener(acc_listener, accelerometer, SensorManager.SENSOR_DELAY_UI) ) {
									if( !enabled ) {					// 不要だとは思うが, 転送が漏れないように無効化
										sens_man.unregisterListener(acc_listener);
									}
								} else {								// 使用できない
									acc_listener = null;
								}
							}
						}
					} else {
						if( acc_listener != null ) {
							synchronized( enabled_lock ) {				// OnSensorChanged コールバックを確実に停止する
								if( enabled ) {
									sens_man.unregisterListener(acc_listener);
								}
								acc_listener = null;					// 資源の解放
							}
						}
					}
					// Any eye on an hour, minute or second target keeps the clock running; the
					// range check relies on those three constants being consecutive in Params.
					if( ((params.i_no_touch[0] == Params.I_NO_TOUCH_TARGET) && (params.i_target[0] >= Params.I_TARGET_HOUR) && (params.i_target[0] <= Params.I_TARGET_SECOND)) ||
						((params.i_no_touch[1] == Params.I_NO_TOUCH_TARGET) && (params.i_target[1] >= Params.I_TARGET_HOUR) && (params.i_target[1] <= Params.I_TARGET_SECOND)) ) {
						long old_period = clock_period;
						synchronized( enabled_lock ) {
							// The finest hand chosen sets the period. A second hand needs 50 ms
							// for smooth motion, while minute and hour hands move slowly enough
							// for 3 s or 36 s steps.
							if( (params.i_target[0] == Params.I_TARGET_SECOND) || (params.i_target[1] == Params.I_TARGET_SECOND) ) {
								clock_period = 50;
							} else if( (params.i_target[0] == Params.I_TARGET_MINUTE) || (params.i_target[1] == Params.I_TARGET_MINUTE) ) {
								clock_period = 3000;
							} else {
								clock_period = 36000;
							}
							// An unchanged period means the existing timer and task can stay; one
							// immediate run moves the irises for any newly chosen hand.
							if( clock_period == old_period ) {											// タイマーが生きてる
								if( enabled ) {
									clock_task.run();
								}
							} else {																	// タイマーが生きてない
								if( clock_timer != null ) {
									clock_timer.cancel();
									clock_timer = null;
								}
								if( enabled ) {
									(clock_timer = new Timer()).schedule(clock_task = new clock_TimerTask(), 0, clock_period);
								}
								// An old period of 0 means the clock was off and no time receiver
								// existed yet, so one is made; it is registered now only if the
								// wallpaper is enabled.
								if( old_period == 0 ) {
									time_receiver = new time_BroadcastReceiver();
									if( enabled ) {
										IntentFilter intent_filter = new IntentFilter();
										intent_filter.addAction(Intent.ACTION_TIME_CHANGED);
										intent_filter.addAction(Intent.ACTION_TIME_TICK);
										registerReceiver(time_receiver, intent_filter);
									}
								}
							}
						}
					} else {
						// A period above 0 is the marker that the timer and time receiver are set
						// up; they are registered only while enabled.
						if( clock_period > 0 ) {
							synchronized( enabled_lock ) {
								if( enabled ) {
									clock_timer.cancel();
									clock_timer = null;
									unregisterReceiver(time_receiver);
								}
								clock_period = 0;
								time_receiver = null;
							}
						}
					}
					// Audio following is possible only if the reflective lookup in onCreate found
					// Visualizer on newer API levels, or MediaPlayer.snoop on older ones.
					if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? (getWaveForm != null) : (snoop != null) ) {
						if( ((params.i_no_touch[0] == Params.I_NO_TOUCH_TARGET) && (params.i_target[0] == Params.I_TARGET_AUDIO)) ||
							((params.i_no_touch[1] == Params.I_NO_TOUCH_TARGET) && (params.i_target[1] == Params.I_TARGET_AUDIO)) ) {
							if( audio_handler == null ) {
								synchronized( enabled_lock ) {
									audio_handler = new Handler();
									audio_runnable = new audio_Runnable();
									if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
										try {
											// Audio session 0 is used. Failures while creating or
											// configuring it are swallowed, and audio_Runnable's
											// own catch then ends polling on the first error.
											visualizer = Visualizer.newInstance(0);
											setCaptureSize.invoke(visualizer, audiofx_size);
											if( enabled ) {
												setEnabled.invoke(visualizer, true);
											}
										} catch( Exception e ) {
										}
										// The buffer length must equal the capture size set above,
										// since audio_Runnable scales by audiofx_size.
										audiofx_data =  new byte[audiofx_size];
									} else {
										snoop_data = new short[1024];
									}
									if( enabled ) {
										audio_handler.post(audio_runnable);
									}
								}
							}
						} else {
							// Stops the poller and releases the Visualizer; it is disabled first
							// only when enabled, because set_enabled already disabled it
							// otherwise.
							if( audio_handler != null ) {
								synchronized( enabled_lock ) {
									audio_handler.removeCallbacks(audio_runnable);
									audio_handler = null;
									if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
										try {
											if( enabled ) {
												setEnabled.invoke(visualizer, false);
											}
											release.invoke(visualizer);
										} catch( Exception e ) {
										}
									}
								}
								audio_runnable = null;				// 資源の解放
								audiofx_data = null;				// 資源の解放
								snoop_data = null;					// 資源の解放
							}
						}
					}
					// When the battery option is on and the receiver already exists, a null
					// receiver returns the current sticky battery Intent. Feeding it in re-checks
					// the level against a possibly changed threshold at once.
					if( params.battery ) {
						IntentFilter intent_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
						if( battery_receiver == null ) {
							battery_receiver = new battery_BroadcastReceiver();
							registerReceiver(battery_receiver, intent_filter);
						} else {
							battery_receiver.onReceive(null, registerReceiver(null, intent_filter));
						}
					} else {
						if( battery_receiver != null ) {
							unregisterReceiver(battery_receiver);
							battery_receiver = null;																			// 資源の解放
						}
						// Turning the battery option off must lift any battery-low pause.
						if( bt_low ) {
							bt_low = false;
							set_enabled();
						}
					}
				}
			}
		}
	}

	private prefs_BroadcastReceiver prefs_receiver;

	/**
	 * Pauses the wallpaper when the battery percentage falls to params.level or below, and resumes
	 * it above that. Integer cross-multiplication avoids division. Example: level 15, scale 100,
	 * params.level 20 gives 1500 ≤ 2000, so it counts as low.
	 */
	private class battery_BroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Intents without a usable level or with a zero scale are ignored, which also avoids
			// dividing by nothing.
			if( (level >= 0) && (scale > 0) ) {
				boolean old_bt_low = bt_low;
				try {
					bt_low = ((level * 100) <= (params.level * scale));
				} catch( Exception e ) {
					return;																								// 異常は無視
				}
				if( bt_low != old_bt_low ) {
					set_enabled();
				}
			}
		}
	}

	private battery_BroadcastReceiver battery_receiver = null;

	/**
	 * Starts position and size adjustment by binding the Relay service; once it connects, the
	 * wallpaper stays enabled even when not visible.
	 */
	private class pos_size_BroadcastReceiver extends BroadcastReceiver {

		public void onReceive( Context context, Intent intent ) {
			// If binding fails, relay_conn is cleared and pos_size stays false.
			relay_conn = new relay_ServiceConnection();
			if( !bindService(new Intent(AeyesService.this, Relay.class), relay_conn, Context.BIND_AUTO_CREATE) ) {
				relay_conn = null;
			}
		}
	}

	private pos_size_BroadcastReceiver pos_size_receiver;

	private class relay_ServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			((Relay.relay_Binder)service).getService().settings.service_ready(AeyesService.this);
			// pos_size forces enabled in set_enabled until pos_size_end clears it.
			pos_size = true;
			set_enabled();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			relay_conn = null;
		}
	}

	private relay_ServiceConnection relay_conn;

	/**
	 * Reloads the background picture from the app file "back", or drops it if the file is gone,
	 * then rebuilds every cached base.
	 */
	private class back_BroadcastReceiver extends BroadcastReceiver {

		public void onReceive( Context context, Intent intent ) {
			File bck_file = getFileStreamPath("back");
			if( bck_file.exists() ) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Marks the decoded bitmap with the screen's own density, so it is drawn pixel for
				// pixel instead of being rescaled.
				opt.inDensity = scr_conf.densityDpi;
				opt.inDither = false;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				back_bmp = BitmapFactory.decodeFile(bck_file.getPath(), opt);
			} else {
				back_bmp = null;
			}
			draw_base_all();
			post_draw();
		}
	}

	private back_BroadcastReceiver back_receiver;

	/**
	 * Polls audio loudness and pushes each audio-target iris along its chosen direction, then
	 * re-posts itself to run again. Loudness is turned into an offset from −bounds (silence) to
	 * +bounds.
	 */
	private class audio_Runnable implements Runnable {

		@Override
		public void run() {
			int len;
			try {
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
					// A non-zero status from getWaveForm means no capture this round; returning
					// here also skips the re-post, so polling stops until set_enabled posts it
					// again.
					if( ((Integer)getWaveForm.invoke(visualizer, new Object[] { audiofx_data })).intValue() != 0 ) {
						return;
					}
					// On this path len is unused except for the re-post delay.
					len = 0;
				} else {
					// Returns the number of samples copied; 0 is treated as silence and makes the
					// next poll 100 ms instead of 20 ms.
					len = ((Integer)snoop.invoke(null, snoop_data, 0)).intValue();
				}
			} catch( Exception e ) {
				return;
			}
			synchronized( touch_lock ) {
				if( touch == TOUCH_OFF ) {
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
						// Waveform bytes are unsigned 8-bit with 128 as the zero line. Read as
						// signed, negatives are the upper half, so each branch adds the distance
						// from 128 and sum is the total deviation.
						int sum = 0;
						for( byte vol: audiofx_data ) {
							if( vol < 0 ) {
								sum += (vol + 128);
							} else {
								sum += 128 - vol;
							}
						}
						// An average deviation of 32 maps to 0 and 64 or more maps to +bounds.
						// Example: size 1024 and sum 32768 give 32768·bounds/32768 − bounds = 0;
						// silence gives −bounds.
						float sv = (sum * bounds / (float)(audiofx_size << 5)) - bounds;
						if( sv > bounds ) {
							sv = bounds;
						}
						for( int i = 0; i < 2; i++ ) {
							if((params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET) && (params.i_target[i] == Params.I_TARGET_AUDIO)) {
								switch( params.i_aud_dir[i] ) {
								case Params.I_AUD_DIR_R:
									iris_x[i] = sv;
									iris_y[i] = 0.0f;
									break;

								case Params.I_AUD_DIR_L:
									iris_x[i] = -sv;
									iris_y[i] = 0.0f;
									break;

								case Params.I_AUD_DIR_U:
									iris_x[i] = 0.0f;
									iris_y[i] = -sv * oblateness;
									break;

								default:
									iris_x[i] = 0.0f;
									iris_y[i] = sv * oblateness;
								}
							}
						}
						post_draw();
					} else {
						if( len != 0 ) {
							int sum = 0;
							for( int j = 0; j < len; j++ ) {
								short vol = snoop_data[j];
								if( vol < 0 ) {
									sum -= vol;
								} else {
									sum += vol;
								}
							}
							// The same mapping for 16-bit samples: an average absolute value of
							// 8192 maps to 0, and 16384 or more is clamped to bounds.
							float sv = (sum * bounds / (float)(len << 13)) - bounds;
							if( sv > bounds ) {
								sv = bounds;
							}
							for( int i = 0; i < 2; i++ ) {
								if((params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET) && (params.i_target[i] == Params.I_TARGET_AUDIO)) {
									switch( params.i_aud_dir[i] ) {
									case Params.I_AUD_DIR_R:
										iris_x[i] = sv;
										iris_y[i] = 0.0f;
										break;

									case Params.I_AUD_DIR_L:
										iris_x[i] = -sv;
										iris_y[i] = 0.0f;
										break;

									case Params.I_AUD_DIR_U:
										iris_x[i] = 0.0f;
										iris_y[i] = -sv * oblateness;
										break;

									default:
										iris_x[i] = 0.0f;
										iris_y[i] = sv * oblateness;
									}
								}
							}
						} else {
							// No samples means the iris is parked at the silent end, the opposite
							// of the chosen direction, matching sv = −bounds.
							for( int i = 0; i < 2; i++ ) {
								if((params.i_no_touch[i] == Params.I_NO_TOUCH_TARGET) && (params.i_target[i] == Params.I_TARGET_AUDIO)) {
									switch( params.i_aud_dir[i] ) {
									case Params.I_AUD_DIR_R:
										iris_x[i] = -bounds;
										iris_y[i] = 0.0f;
										break;

									case Params.I_AUD_DIR_L:
										iris_x[i] = bounds;
										iris_y[i] = 0.0f;
										break;

									case Params.I_AUD_DIR_U:
										iris_x[i] = 0.0f;
										iris_y[i] = bounds * oblateness;
										break;

									default:
										iris_x[i] = 0.0f;
										iris_y[i] = -bounds * oblateness;
									}
								}
							}
						}
						post_draw();
					}
				}
			}
			// The Visualizer path re-posts at once, so its polling rate is limited only by the
			// main thread.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
				audio_handler.post(audio_runnable);
			} else {
				audio_handler.postDelayed(audio_runnable, (len == 0) ? 100 : 20);
			}
		}
	}

	/**
	 * Looks up the optional audio APIs by reflection, loads settings and background, and registers
	 * the three app broadcasts. Sensors and audio objects are created later by the first
	 * prefs_receiver call.
	 */
	public void onCreate() {
		super.onCreate();
		sens_man = (SensorManager)getSystemService(SENSOR_SERVICE);
		magnetic_field = sens_man.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometer = sens_man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
			try {
// 動作に必要なところだけ取る
				Class<?> clazz = Class.forName("android.media.audiofx.Visualizer");
				// Reflection is used so the class still loads on API levels that lack Visualizer.
				Constructor<?> visualizer_cons = clazz.getConstructor(new Class[] {int.class});								// (int p1) -> void
				Method getCaptureSizeRange = clazz.getMethod("getCaptureSizeRange");										// () -> int[]
				setCaptureSize = clazz.getMethod("setCaptureSize", new Class[] {int.class});								// (int p1) -> void
				setEnabled = clazz.getMethod("setEnabled", new Class[] {boolean.class});									// (boolean p1) -> void
				getWaveForm = clazz.getMethod("getWaveForm", new Class[] {byte[].class});									// (byte[] p1) -> int
				release = clazz.getMethod("release");																		// () -> void
// 準備作業(visualizer の作成は prefs_BroadcastReceiver で行う)
				int[] sizes = (int[])getCaptureSizeRange.invoke(null);
				// Clamps the wanted size of 1024 into the allowed range [min, max]. Example: a
				// range of [128, 1024] gives 1024, and a minimum of 2048 gives 2048.
				audiofx_size = (sizes[0] > 1024) ? sizes[0] : ((sizes[1] < 1024) ? sizes[1] : 1024);					// 1024 を取り得る範囲に収める
				Visualizer = visualizer_cons;
			} catch( Exception e ) {
				// A null getWaveForm is the flag that audio following is unavailable.
				getWaveForm = null;
			}
		} else {
			try {
				snoop = MediaPlayer.class.getMethod("snoop", new Class[] { short[].class, int.class });
			} catch( Exception e ) {
				snoop = null;
			}
		}

		scr_conf = ScreenConfig.get_scr_conf(this);
		get_rotation(getResources().getConfiguration());
		prefs = getSharedPreferences("settings", 0);
		params = new Params();

		prefs_receiver = new prefs_BroadcastReceiver();
		back_receiver = new back_BroadcastReceiver();

		iris_paint = new Paint();
		iris_paint.setAntiAlias(true);
		iris_paint.setStyle(Paint.Style.FILL);

		// draw_handler must exist before the next two calls, because both end in post_draw.
		draw_handler = new draw_Handler();

		// Runs the background load synchronously with no Intent; the receiver reads neither
		// argument.
		back_receiver.onReceive(null, null);
		// Runs the full settings path once to set up geometry and all the wanted inputs; enabled
		// is still false, so nothing is registered yet.
		prefs_receiver.onReceive(null, new Intent().putExtra("kind", 0));

		registerReceiver(prefs_receiver, new IntentFilter("org.cynono.aeyes.Prefs"));

		registerReceiver(back_receiver, new IntentFilter("org.cynono.aeyes.Back"));
		pos_size_receiver = new pos_size_BroadcastReceiver();
		registerReceiver(pos_size_receiver, new IntentFilter("org.cynono.aeyes.PosSize"));
	}

	@Override
	public Engine onCreateEngine() {
		return new AeyesEngine();
	}

	public void onDestroy() {
		// Drops any pending repaint so the handler does not draw after teardown.
		draw_handler.removeMessages(0);
		unregisterReceiver(prefs_receiver);
		unregisterReceiver(back_receiver);
		unregisterReceiver(pos_size_receiver);
		if( battery_receiver != null ) {
			unregisterReceiver(battery_receiver);
		}
// OnSensorChanged コールバック停止確認 + リソース解放
		synchronized( enabled_lock ) {
			// Only registered inputs are unregistered; when disabled, set_enabled has already
			// unregistered them.
			if( enabled ) {
				if( mag_listener != null ) {
					sens_man.unregisterListener(mag_listener);
					mag_listener = null;													// 資源の解放
				}
				if( acc_listener != null ) {
					sens_man.unregisterListener(acc_listener);
					acc_listener = null;													// 資源の解放
				}
				if( clock_period > 0 ) {
					clock_timer.cancel();
					unregisterReceiver(time_receiver);
					clock_period = 0;
				}
			}
			if( audio_handler != null ) {
				if( enabled ) {
					audio_handler.removeCallbacks(audio_runnable);
				}
				audio_handler = null;														// 資源の解放
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
					try {
						if( enabled ) {
							setEnabled.invoke(visualizer, false);
						}
						release.invoke(visualizer);
					} catch( Exception e ) {
					}
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles rotation or screen-size changes by rebuilding the screen-sized bitmaps and rescaling
	 * the eye geometry.
	 */
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);

		int old_scr_width = scr_conf.width;
		int old_scr_height = scr_conf.height;
		scr_conf = ScreenConfig.get_scr_conf(this);
		get_rotation(newConfig);

		// Only a changed pixel size needs new base bitmaps; otherwise the existing ones just get
		// the new density.
		boolean size = (scr_conf.width != old_scr_width) || (scr_conf.height != old_scr_height);
		for( AeyesEngine engine: engines ) {
			engine.conf_changed(size);
		}
		if( preview_holder != null ) {
			if( size ) {
				preview_base = create_base();
			} else {
				preview_base.setDensity(scr_conf.densityDpi);
			}
		}
		if( back_bmp != null ) {
			back_bmp.setDensity(scr_conf.densityDpi);
		}

		float old_width = params.width;
		float old_height = params.height;
		Params.get_params_conf(prefs, scr_conf, params);					// ディスプレイサイズ調整に関する固有パラメータの計算
		// Keeps each iris at the same relative spot in its eye. Example: width 100 → 150 scales an
		// offset of 20 to 30.
		for( int i = 0; i < 2; i++ ) {
			iris_x[i] = iris_x[i] * (params.width / old_width);
			iris_y[i] = iris_y[i] * (params.height / old_height);
		}
		params_conf_temp();
	}

	/**
	 * Left edge of each iris box when its offset is zero; index 0 is the left eye and index 1 the
	 * right.
	 */
	private float[] iris_l = new float[2];
	private Bitmap back_bmp;
	/**
	 * Horizontal distance from the left eye to the right eye, 1.1 widths, which leaves a gap of
	 * 0.1 width between them.
	 */
	private float delta_x;
	private Paint iris_paint;
	private ArrayList<AeyesEngine> engines = new ArrayList<AeyesEngine>();
	private ScreenConfig scr_conf;
	/**
	 * Largest distance an iris may move from the eye centre, in horizontal units; vertical moves
	 * are multiplied by oblateness.
	 */
	private float bounds;
	private int rotation;
	/**
	 * height/width of an eye, used to squash circular motion into the eye's ellipse.
	 */
	private float oblateness;
	private float iris_h;
	private Params params;
	private float iris_w;
	private float iris_t;
	private SensorManager sens_man;
	private SharedPreferences prefs;

	private byte[] audiofx_data;
	private Object visualizer;
	private short[] snoop_data;

	/**
	 * Constructor found in onCreate and stored here only once every needed Visualizer method has
	 * been found.
	 */
	private Constructor<?> Visualizer;
	private Method setCaptureSize;
	private Method setEnabled;
	private Method snoop;
	private Method getWaveForm;
	private Method release;

	private int audiofx_size;
	/**
	 * TOUCH_ON means a finger on the wallpaper is steering the irises; TOUCH_MOVE means the
	 * position-adjust screen is, through move(). Automatic inputs write only in TOUCH_OFF.
	 */
	private static final int TOUCH_OFF = 0;
	private static final int TOUCH_ON = 1;
	private static final int TOUCH_MOVE = 2;

	/**
	 * Per-eye iris offset from its centred position, in pixels; it is written under touch_lock and
	 * read by draw without a lock.
	 */
	private float[] iris_x = new float[] { 0.0f, 0.0f };									// 初期状態に合わせる
	private Bitmap preview_base;
	private float[] iris_y = new float[] { 0.0f, 0.0f };									// 初期状態に合わせる
	private int preview_off_y;
	private int preview_off_x;
	/**
	 * Rest offsets for eyes in fixed mode, restored whenever a touch or drag ends.
	 */
	private float[] fixed_iris_x = new float[2];
	private SurfaceHolder preview_holder = null;
	private float[] fixed_iris_y = new float[2];
	/**
	 * True while inputs are registered and the wallpaper is drawn live; it is changed only inside
	 * set_enabled under enabled_lock.
	 */
	private boolean enabled = false;														// 初期状態に合わせる
	/**
	 * Guards touch and the iris arrays against concurrent writers: the timer thread, sensor
	 * callbacks and the main thread. Where both locks are held, enabled_lock is taken first.
	 */
	private Object touch_lock = new Object();
	private Object enabled_lock = new Object();
	private time_BroadcastReceiver time_receiver;
	private Sensor magnetic_field = null;
	private Sensor accelerometer = null;
	private boolean pos_size = false;														// 初期状態に合わせる
	private boolean bt_low = false;															// 初期状態に合わせる
	private int touch = TOUCH_OFF;															// 初期状態に合わせる
	private Timer clock_timer = null;
	/**
	 * 0 means no clock hand is followed; a positive value means a timer and time receiver belong
	 * to the current settings.
	 */
	private long clock_period = 0;															// 初期状態に合わせる
	private Handler audio_handler = null;
	private audio_Runnable audio_runnable;

	/**
	 * Resynchronises the clock irises at once on the system minute tick or a manual time change,
	 * without waiting for the next timer step.
	 */
	private class time_BroadcastReceiver extends BroadcastReceiver {

		public void onReceive( Context context, Intent intent ) {
			clock_task.run();
		}
	}

	/**
	 * Stores the display rotation so the sensor listeners can remap axes. Older API levels only
	 * distinguish landscape, which is treated as 90°.
	 */
	private void get_rotation( Configuration config ) {
		rotation = Surface.ROTATION_0;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			try {
				// getRotation is looked up by reflection; if the call fails, rotation stays at
				// ROTATION_0.
				rotation = ((Integer)display.getClass().getMethod("getRotation").invoke(display)).intValue();
			} catch( Exception e ) {
			}
		} else if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			rotation = Surface.ROTATION_90;
		}
	}

	/**
	 * Decides whether the wallpaper should be live and, only when that changes, registers or
	 * pauses every input that exists. Live means the battery is not low and either position
	 * adjustment is running or any engine is visible.
	 */
	void set_enabled() {
		boolean old_enabled = enabled;
		synchronized( enabled_lock ) {
			// Battery-low wins over visibility and over position adjustment.
			if( bt_low ) {
				enabled = false;
			} else if( !pos_size ) {
				enabled = false;
				for( AeyesEngine engine: engines ) {
					if( engine.isVisible() ) {
						enabled = true;
						break;
					}
				}
			} else {
				enabled = true;
			}
			// Acting only on a change keeps the listeners, timer and receivers from being
			// registered twice or unregistered twice.
			if( enabled != old_enabled ) {
				if( !enabled ) {
					synchronized( touch_lock ) {
						touch = TOUCH_OFF;
					}
				}
				// Touch events stay off when touch is disabled in settings, whatever enabled is.
				if( !params.touch_dis ) {
					for( AeyesEngine engine: engines ) {
						engine.setTouchEventsEnabled(enabled);
					}
				}
// OnSensorChanged コールバックの確実な転送と停止を行う
				if( mag_listener != null ) {
					if( enabled ) {
						sens_man.registerListener(mag_listener, magnetic_field, SensorManager.SENSOR_DELAY_UI);
					} else {
						sens_man.unregisterListener(mag_listener);
					}
				}
				if( acc_listener != null ) {
					if( enabled ) {
						sens_man.registerListener(acc_listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
					} else {
						sens_man.unregisterListener(acc_listener);
					}
				}
				// A new Timer and task are created every time, because a cancelled java.util.Timer
				// cannot be scheduled again.
				if( clock_period > 0 ) {
					if( enabled ) {
						(clock_timer = new Timer()).schedule(clock_task = new clock_TimerTask(), 0, clock_period);
						IntentFilter intent_filter = new IntentFilter();
						intent_filter.addAction(Intent.ACTION_TIME_CHANGED);
						intent_filter.addAction(Intent.ACTION_TIME_TICK);
						registerReceiver(time_receiver, intent_filter);
					} else {
						clock_timer.cancel();
						clock_timer = null;
						unregisterReceiver(time_receiver);
					}
				}
				if( audio_handler != null ) {
					if( enabled ) {
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
							try {
								setEnabled.invoke(visualizer, true);
							} catch( Exception e ) {
							}
						}
						audio_handler.post(audio_runnable);
					} else {
						audio_handler.removeCallbacks(audio_runnable);
// Visualizer を停止する (解放はしない)
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
							try {
								setEnabled.invoke(visualizer, false);
							} catch( Exception e ) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Coalesces repaints: any number of updates before the handler runs cause one draw.
	 */
	private void post_draw() {
		if( !draw_handler.hasMessages(0) ) {
			draw_handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Recomputes the geometry that depends on screen size, then refreshes everything derived from
	 * it.
	 */
	private void params_conf() {
		Params.get_params_conf(prefs, scr_conf, params);
		params_conf_temp();
	}

	/**
	 * Paints the static part of the scene into a screen-sized bitmap: background colour, the
	 * scrolled background picture, then both eyes. draw later copies it and adds only the irises.
	 */
	private void draw_base( Bitmap base, float back_off_x, float back_off_y ) {
		Canvas canvas = new Canvas(base);
		canvas.drawColor(params.color_back);
		if( back_bmp != null ) {
			canvas.drawBitmap(back_bmp, -back_off_x, -back_off_y, null);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// The sclera is inset by 10% of the eye's width and height on each side, leaving the rim
		// visible around it.
		float outer_r = params.width * 0.1f;
		float outer_b = params.height * 0.1f;
		boolean side = false;														// 左目, 右目の順に描く
		// Runs exactly twice, at params.x and then at params.x + delta_x, breaking after the
		// second eye.
		for( float x = params.x; ; x += delta_x ) {
			paint.setColor(params.color_rim);
			canvas.drawOval(new RectF(x, params.y, x + params.width, params.y + params.height), paint);
			paint.setColor(params.color_sclera);
			canvas.drawOval(new RectF(x + outer_r, params.y + outer_b, x + params.width - outer_r, params.y + params.height - outer_b), paint);
			if( side ) {
				break;
			}
			side = true;
		}
	}

	private void draw_base_all() {
		for( AeyesEngine engine: engines ) {
			engine.my_draw_base();
		}
		if( preview_holder != null ) {
			draw_base(preview_base, 0, 0);
		}
	}

	/**
	 * Blits a cached base and draws both irises on top. Each iris box is iris_w by iris_h at its
	 * left edge plus iris_x[i] and at iris_t plus iris_y[i].
	 */
	void draw( SurfaceHolder holder, int off_x, int off_y, Bitmap base ) {
		Canvas canvas = holder.lockCanvas();
		if( canvas == null ) {
			return;
		}
		try {
			float iris_t2;
			// The offset shifts the whole scene, so the preview surface can show it at a position
			// other than the wallpaper's origin.
			canvas.translate(off_x, off_y);
			canvas.drawBitmap(base, 0.0f, 0.0f, null);
			for( int i = 0; ; ) {
				// With zero offsets the iris is centred. Example: width 120 gives iris_l = x + 50
				// and iris_w = 20, so its centre is at x + 60, the middle of the eye.
				iris_t2 = iris_t + iris_y[i];
				canvas.drawOval(new RectF(iris_l[i] + iris_x[i], iris_t2, iris_l[i] + iris_x[i] + iris_w, iris_t2 + iris_h), iris_paint);
				if( i > 0 ) {
					break;
				}
				i = 1;
			}
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Attaches the settings preview surface, builds and paints its own base, and draws once; later
	 * repaints then include it.
	 */
	void preview_init( SurfaceHolder holder, int off_x, int off_y ) {
		preview_holder = holder;
		preview_off_x = off_x;
		preview_off_y = off_y;
		preview_base = create_base();
		draw_base(preview_base, 0.0f, 0.0f);
		draw(preview_holder, preview_off_x, preview_off_y, preview_base);
	}

	/**
	 * Detaches the preview so the handler and configuration changes stop drawing into it.
	 */
	void preview_term() {
		preview_holder = null;
		preview_base = null;								// nullの代入で早期解放
	}

	/**
	 * Ends position adjustment: clears the forced-live state and unbinds the Relay service bound
	 * by pos_size_receiver.
	 */
	void pos_size_end() {
		pos_size = false;
		set_enabled();
		unbindService(relay_conn);
		relay_conn = null;
	}

	/**
	 * Enters drag-steered mode only when touch is allowed and the wallpaper is live, matching the
	 * check in onTouchEvent.
	 */
	void move_start() {
		synchronized( enabled_lock ) {
			if( !params.touch_dis && enabled ) {
				synchronized( touch_lock ) {
					touch = TOUCH_MOVE;
				}
			}
		}
	}

	/**
	 * Leaves drag mode, puts fixed-mode irises back at rest, and lets a running clock move its
	 * irises at once.
	 */
	void move_end() {
		synchronized( touch_lock ) {
			if( touch == TOUCH_MOVE ) {
				touch = TOUCH_OFF;
				boolean draw = false;
				for( int i = 0; i < 2; i++ ) {
					if( params.i_no_touch[i] == Params.I_NO_TOUCH_FIXED ) {
						iris_x[i] = fixed_iris_x[i];
						iris_y[i] = fixed_iris_y[i];
						draw = true;
					}
				}
				if( draw ) {
					post_draw();							// 描画が必要な時だけ
				}
				// A non-null timer means the clock is running, so clock_task exists.
				if( clock_timer != null ) {
					clock_task.run();
				}
			}
		}
	}

	/**
	 * Receives live position-adjust updates: new eye geometry when width is positive, plus the
	 * current touch point for steering the irises.
	 */
	void move( float x, float y, float width, float height, float touch_x, float touch_y ) {
		if( width > 0 ) {
			synchronized( enabled_lock ) {
				// When not live, no input will reposition the irises, so their offsets are scaled
				// to the new size here to stay at the same relative place.
				if( !enabled ) {
					for( int i = 0; i < 2; i++ ) {
						iris_x[i] *= width / params.width;
						iris_y[i] *= height / params.height;
					}
				}
			}
			params.x = x;
			params.y = y;
			params.width = width;
			params.height = height;
			params_conf_temp();
		}
		synchronized( touch_lock ) {
			if( touch == TOUCH_MOVE ) {
				see_touch(touch_x, touch_y);
			}
		}
		post_draw();
	}

	/**
	 * Points each iris at a touch point, stopping at the edge of its range. The vector from the
	 * eye centre is made circular by dividing y by oblateness, clamped to radius bounds, and then
	 * re-flattened.
	 */
	private void see_touch( float touch_x, float touch_y ) {
		float xe = touch_x - params.x - (params.width / 2);
		float ye = (touch_y - params.y - (params.height / 2)) / oblateness;		// 縦方向の単位を合わせるために oblateness で割る
		float ye_2 = ye * ye;
		float bounds_2 = bounds * bounds;
		for( int i = 0; ; ) {
			float len_2 = (xe * xe) + ye_2;
			// Squared lengths avoid a square root when the point is already inside the range.
			if( len_2 > bounds_2 ) {
				float ratio = bounds / FloatMath.sqrt(len_2);
				iris_x[i] = xe * ratio;
				iris_y[i] = ye * ratio * oblateness;
			} else {
				iris_x[i] = xe;
				iris_y[i] = ye * oblateness;
			}
			if( i > 0 ) {
				break;
			}
			i = 1;
			// The right eye's centre is delta_x further right, so the same touch is seen from
			// there. Example: width 120 gives bounds 33.3 and delta_x 132; a touch 100 px right of
			// the left eye clamps that iris to x = 33.3, while the right eye sees −32 and uses it
			// unchanged.
			xe -= delta_x;
		}
	}

	/**
	 * Derives all drawing constants from params.x/y/width/height, repaints the bases, and resets
	 * the irises for fixed and clock targets. It must run after any change to those four params.
	 */
	private void params_conf_temp() {						// ディスプレイサイズの変化 → 固有の算出パラメータ → その調整
		// Example: width 120 gives bounds 33.3, iris_w 20, iris_l[0] = x + 50 and delta_x 132.
		bounds = params.width * 0.2777778f;
		oblateness = params.height / params.width;
		iris_t = params.y + (params.height * 0.41666666f);
		iris_l[0] = params.x + (params.width * 0.41666666f);
		delta_x = params.width * 1.1f;
		iris_l[1] = iris_l[0] + delta_x;
		iris_w = params.width / 6.0f;
		iris_h = params.height / 6.0f;
		draw_base_all();
		// Fixed rest positions sit on the edge of the range; the default case leaves both at 0,
		// the centre.
		for( int i = 0; i < 2; i++ ) {
			if( params.i_no_touch[i] == Params.I_NO_TOUCH_FIXED ) {
				fixed_iris_y[i] = fixed_iris_x[i] = 0.0f;
				switch( params.i_fixed[i] ) {
				case Params.I_FIXED_LEFT:
					fixed_iris_x[i] = -bounds;
					break;

				case Params.I_FIXED_RIGHT:
					fixed_iris_x[i] = bounds;
					break;

				case Params.I_FIXED_UPPER:
					fixed_iris_y[i] = -bounds * oblateness;
					break;

				case Params.I_FIXED_LOWER:
					fixed_iris_y[i] = bounds * oblateness;
					break;

				default:																					// 中央
				}
			}
		}
		// Applied only when nobody is touching; otherwise the rest position is restored when the
		// touch or drag ends.
		synchronized( touch_lock ) {
			if( touch == TOUCH_OFF ) {
				for( int i = 0; i < 2; i++ ) {
					if( params.i_no_touch[i] == Params.I_NO_TOUCH_FIXED ) {
						iris_x[i] = fixed_iris_x[i];
						iris_y[i] = fixed_iris_y[i];
					}
				}
				if( clock_timer != null ) {
					clock_task.run();
				}
			}
		}
		post_draw();
	}

	/**
	 * Makes a bitmap the size of the whole screen with the screen's density, so one base fits the
	 * surface without scaling.
	 */
	private Bitmap create_base() {
		Bitmap base = Bitmap.createBitmap(scr_conf.width, scr_conf.height, Bitmap.Config.ARGB_8888);
		base.setDensity(scr_conf.densityDpi);
		return base;
	}

	/**
	 * One wallpaper instance. It keeps its own base bitmap and background scroll offset, while
	 * iris state and inputs are shared by the service across all engines.
	 */
	private class AeyesEngine extends WallpaperService.Engine {

		private Bitmap base;
		private float back_off_x;
		private float back_off_y;
		private SurfaceHolder surface_holder = null;

		@Override
		public void onCreate( SurfaceHolder surfaceHolder ) {
			super.onCreate(surfaceHolder);
			base = create_base();
			back_off_x = back_off_y = 0;
			my_draw_base();
			engines.add(this);
			// The settings activity component is turned on when the active wallpaper belongs to
			// this package, and turned off in onDestroy when it no longer does.
			WallpaperInfo wi = WallpaperManager.getInstance(AeyesService.this).getWallpaperInfo();
			if( (wi != null) && wi.getPackageName().equals("org.cynono.aeyes") ) {
				getPackageManager().setComponentEnabledSetting(
					new ComponentName("org.cynono.aeyes", "org.cynono.aeyes.SettingsAC"),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
				);
			}
		}

		@Override
		public void onDestroy() {
			engines.remove(this);
			WallpaperInfo wi = WallpaperManager.getInstance(AeyesService.this).getWallpaperInfo();
			if( (wi == null) || !wi.getPackageName().equals("org.cynono.aeyes") ) {
				getPackageManager().setComponentEnabledSetting(
					new ComponentName("org.cynono.aeyes", "org.cynono.aeyes.SettingsAC"),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
				);
			}
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged( boolean visible ) {
			super.onVisibilityChanged(visible);
			if( visible ) {
				synchronized( enabled_lock ) {
					// On API level ECLAIR_MR1, when touch is off, touch events are briefly turned
					// on around this draw and turned off again afterwards.
					if( (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) && (params.touch_dis || !enabled) ) {
						setTouchEventsEnabled(true);
						my_draw();
						setTouchEventsEnabled(false);
					} else {
						my_draw();
					}
				}
			}
			// Called for both shown and hidden, since visibility is one input to whether the
			// service stays live.
			set_enabled();
		}

		@Override
		public void onSurfaceCreated( SurfaceHolder holder ) {
			super.onSurfaceCreated(holder);
			surface_holder = holder;
			my_draw();
		}

		@Override
		public void onSurfaceDestroyed( SurfaceHolder holder ) {
			surface_holder = null;
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
			super.onSurfaceChanged(holder, format, width, height);
			my_draw();
		}

		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset ) {
			if( back_bmp != null ) {
				int width = back_bmp.getWidth();
				// Scrolls a background wider or taller than the screen across home pages. Example:
				// a 1440 px wide picture on a 720 px screen at xOffset 0.5 is shifted by 360 px; a
				// smaller picture is not scrolled.
				back_off_x = (width > scr_conf.width) ? ((width - scr_conf.width) * xOffset) : 0;
				int height = back_bmp.getHeight();
				back_off_y = (height > scr_conf.height) ? ((height - scr_conf.height) * yOffset) : 0;
				my_draw_base();
				my_draw();
			}
		}

		@Override
		public void onTouchEvent( MotionEvent event ) {
			synchronized( enabled_lock ) {
				// Touch is ignored when disabled in settings or when not live; the lock order is
				// enabled_lock then touch_lock.
				if( !params.touch_dis && enabled ) {
					switch( event.getAction() & MotionEvent.ACTION_MASK ) {
					// Down only claims the irises; they move on the following move events.
					case MotionEvent.ACTION_DOWN:
						synchronized( touch_lock ) {
							touch = TOUCH_ON;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						synchronized( touch_lock ) {
							if( touch == TOUCH_ON ) {
								see_touch(event.getX(), event.getY());
								post_draw();
							}
						}
						break;

					case MotionEvent.ACTION_UP:
						synchronized( touch_lock ) {
							if( touch == TOUCH_ON ) {
								touch = TOUCH_OFF;
								boolean draw = false;
								for( int i = 0; i < 2; i++ ) {
									if( params.i_no_touch[i] == Params.I_NO_TOUCH_FIXED ) {
										iris_x[i] = fixed_iris_x[i];
										iris_y[i] = fixed_iris_y[i];
										draw = true;
									}
								}
								if( draw ) {
									post_draw();
								}
								// After release, the clock target jumps straight back to the
								// current time rather than waiting for the next tick.
								if( clock_timer != null ) {
									clock_task.run();
								}
							}
						}
					}
				}
			}
		}

		/**
		 * A changed screen size needs a new base and resets the scroll offset until
		 * onOffsetsChanged reports again. The new base is painted later by params_conf_temp.
		 */
		void conf_changed( boolean size ) {
			if( size ) {
				base = create_base();
				back_off_x = back_off_y = 0;
			} else {
				base.setDensity(scr_conf.densityDpi);
			}
		}

		/**
		 * Draws nothing until the surface exists and stops once it is destroyed.
		 */
		void my_draw() {
			if( surface_holder != null ) {
				draw(surface_holder, 0, 0, base);
			}
		}

		void my_draw_base() {
			draw_base(base, back_off_x, back_off_y);
		}
	}
}
