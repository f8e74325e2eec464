/*
 * Runs the settings screen of the eyes wallpaper: it loads saved choices into a Params object,
 * builds per-eye option buttons, and after each change writes SharedPreferences and broadcasts a
 * Prefs intent whose kind tells listeners what changed. Position-and-size mode works in steps. It
 * binds the Relay service and broadcasts PosSize. service_ready then receives an AeyesService,
 * hides the form and routes touches on the root view into service.move, and stop_pos_size undoes
 * all of this. A colour dialog with a nested picker edits four colours in a working copy. A crop
 * request imports a background image into a private file.
 */
package org.cynono.aeyes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.cynono.colorpicker.ColorPickerView;
import org.xmlpull.v1.XmlPullParser;

/**
 * Index 0 of every two-element per-eye array is the eye with suffix 'r', and index 1 is the eye
 * with suffix 'l'. While position mode runs, the visibility of main acts as the mode flag: it is
 * not VISIBLE only between service_ready and stop_pos_size.
 */
class Settings extends Activity {

	/**
	 * Root of the layout. On every layout it records its screen position in root_off_x/root_off_y,
	 * which the touch code adds to root-relative coordinates to get screen coordinates.
	 */
	public static final class Root extends FrameLayout {

		public Root(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onLayout(
				boolean changed, int left, int top, int right, int bottom) {

			Settings settings = (Settings)getContext();

			// root_off_x starts at Integer.MIN_VALUE, so the first layout always counts as a
			// change. A change made while a preview surface exists re-initialises the preview,
			// shifted by the negated offset.
			int old_off_x = settings.root_off_x;
			int old_off_y = settings.root_off_y;

			int[] off = new int[2];
			getLocationOnScreen(off);
			settings.root_off_x = off[0];
			settings.root_off_y = off[1];

			if ((settings.root_off_x != old_off_x ||
								settings.root_off_y != old_off_y)
						&& settings.surface_holder != null)
				settings.service.preview_init(settings.surface_holder,
						-settings.root_off_x, -settings.root_off_y);

			// Only in position mode: a pointer whose centre has left the root, or that has never
			// been placed (leftMargin starts at Integer.MIN_VALUE), is re-centred. Example: root
			// 480 wide, pointer 73 px, so sh = 36 and leftMargin = 240 - 36 = 204, which puts the
			// centre at x = 240.
			if (settings.main.getVisibility() != View.VISIBLE) {
				int sh = settings.pointer_pos.width >> 1;
				if (settings.pointer_pos.leftMargin < -sh ||
						settings.pointer_pos.leftMargin + sh >= getWidth() ||
						settings.pointer_pos.topMargin < -sh ||
						settings.pointer_pos.topMargin + sh >= getHeight()) {
					settings.pointer_pos.leftMargin =
						(getWidth() >> 1) - sh;
					settings.pointer_pos.topMargin =
						(getHeight() >> 1) - sh;
				}
			}

			// The margins are adjusted before the superclass lays out the children, so the pointer
			// is placed with the new values in this same pass.
			super.onLayout(changed, left, top, right, bottom);
		}
	}

	/**
	 * Scroll view holding the form. While it passes focus down in touch mode, dis_scroll is
	 * raised, so any Level field refuses focus through this route.
	 */
	public static final class Main extends ScrollView {

		public Main(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			Settings settings = (Settings)getContext();
			settings.dis_scroll = isInTouchMode();
			boolean rslt = super.requestFocus(direction, previouslyFocusedRect);
			settings.dis_scroll = false;
			return rslt;
		}
	}

	/**
	 * Edit field for the battery level. It declines requestFocus while the enclosing Main is
	 * handing out focus in touch mode.
	 */
	public static final class Level extends EditText {

		public Level(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			return ((Settings)getContext()).dis_scroll ? false : super.requestFocus(
					direction, previouslyFocusedRect);
		}
	}

	/**
	 * Distance in dp. The connect handler multiplies it by the screen density into min_dist, the
	 * smallest gap two touches need on an axis before that axis can be resized.
	 */
	private static final int MIN_DIST = 50;
	/**
	 * Pointer edge length in dp. scr_conf_work scales it by density and forces the pixel count to
	 * be odd.
	 */
	private static final int POINTER_SIZE = 48;

	/**
	 * Appended to preference keys per eye. For example, i_target for eye 0 is stored under
	 * "i_target_r".
	 */
	private static final char[] eye_suffix = {'r', 'l'};

	/**
	 * True when the activity starts with the wallpaper PREVIEW_MODE extra. Position mode then
	 * draws through the SurfaceView instead of fading the window background.
	 */
	private boolean preview;

	private ScreenConfig scr_conf = null;
	private SharedPreferences prefs;
	private Params params;

	private Relay relay;

	private FrameLayout root;
	private ScrollView main;
	private CheckBox touch_dis;

	private TextView no_touch_t;
	private String[] no_touch_strs;
	private String[] no_touch_strs2;
	private Button[] no_touch = new Button[2];
	private ArrayAdapter<String> no_touch_adapter;
	private ArrayAdapter<String> no_touch_adapter2;

	private LinearLayout[] fixed_g = new LinearLayout[2];
	private String[] fixed_strs;
	private Button[] fixed = new Button[2];
	private ArrayAdapter<String> fixed_adapter;

	private LinearLayout[] target_g = new LinearLayout[2];
	private String[] target_strs;
	private Button[] target = new Button[2];
	private ArrayAdapter<String> target_adapter;

	private LinearLayout[] time_zone_g = new LinearLayout[2];
	private ArrayList<time_zone_item> time_zone_list;
	private Button[] time_zone = new Button[2];
	private ArrayAdapter<time_zone_item> time_zone_adapter;
	/**
	 * Positions in time_zone_list for each eye. Only the zone id in params.time_zone is persisted,
	 * so these positions are rebuilt in onCreate.
	 */
	private int[] i_time_zone = new int[2];

	private LinearLayout[] aud_dir_g = new LinearLayout[2];
	private String[] aud_dir_strs;
	private Button[] aud_dir = new Button[2];
	private ArrayAdapter<String> aud_dir_adapter;

	private boolean mag_avail;
	private boolean acc_avail;
	private boolean audio_avail;

	private ImageView colors_img;
	private Bitmap colors_bmp;
	private Bitmap colors_colors_bmp;
	private ImageView colors_colors_img;
	private Button set_colors;

	private FrameLayout back_frm;
	private GradientDrawable back_drw;
	private ImageView back_img;
	private Bitmap back_bmp;
	private Button set_back;
	private Button unset_back;
	private File back_temp = null;

	/**
	 * Set only for the duration of Main.requestFocus in touch mode; Level checks it.
	 */
	private boolean dis_scroll = false;

	private Button pos_size;

	private CheckBox battery;
	private EditText level;

	/**
	 * density_int is the density rounded, used as a stroke width in pixels. wb_int and db_int are
	 * sums of the red, green and blue components (0 to 765) of the window background and the
	 * dialog background. db_int stays -1 until the first colour dialog has been measured.
	 */
	private int density_int;
	private int wb_int;
	private int db_int = -1;
	/**
	 * Working copy of the colours in the order back, rim, sclera, iris, which matches
	 * colors_id_part and the row index. params is updated only when the colour dialog's OK is
	 * pressed.
	 */
	private int[] colors_color = new int[4];

	private Window window;
	private Drawable win_back;
	private ColorDrawable pswin_drw;

	private AlertDialog colors_dialog = null;
	private ListView colors_list;
	private static final int[] colors_id_part = {
		R.string.back, R.string.rim, R.string.sclera, R.string.iris};
	private SimpleAdapter colors_adapter;
	private int colors_part_w;
	private int colors_r_w;
	private int colors_g_w;
	private int colors_b_w;
	/**
	 * Opens the RGB picker for the tapped colour row. onConfigurationChanged also calls it with
	 * null views, so it must use only the position.
	 */
	private class colors_list_OnClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Probe once, with a throw-away dialog, which view holds the dialog title
			if (id_topPanel == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				View dummy = new TextView(Settings.this);
				builder.setCustomTitle(dummy);

				AlertDialog dialog = builder.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				// The throw-away dialog is pinned at the right screen edge, with layout limits
				// lifted, so it is shown away from the visible area while it is inspected.
				lp.x = scr_conf.width;
				lp.y = 0;
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				dialog.show();
				// The dummy's parent is the container the dialog built for the custom title. It
				// counts as a title panel only if it also holds an icon view and the private View
				// field mMinHeight, read by reflection, is positive. Any reflection failure leaves
				// the id at 0, which then becomes -1.
				View view2 = (View)dummy.getParent();
				if (view2.findViewById(android.R.id.icon) != null)
					try {
						Field fld = View.class.getDeclaredField("mMinHeight");
						fld.setAccessible(true);
						if ((Integer)fld.get(view2) > 0)
							id_topPanel = view2.getId();
					} catch (Exception e) {}
				// -1 records that probing was done and found nothing, so later taps skip the probe
				// and hide no panel.
				if (id_topPanel == 0)
					id_topPanel = -1;
				dialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);

			LinearLayout root =
				(LinearLayout)View.inflate(Settings.this, R.layout.picker, null);

			picker_picker = (ColorPickerView)root.findViewById(R.id.picker);
			// The row index is kept in pick_i_color for the OK handler and for reopening the
			// picker after a configuration change.
			picker_picker.setColor(colors_color[pick_i_color = position]);

			picker_color = root.findViewById(R.id.color);
			picker_color_drw = (GradientDrawable)picker_color.getBackground();
			picker_color_drw.mutate();
			picker_color_drw.setColor(colors_color[pick_i_color]);
			picker_color_drw.setStroke(density_int, frame_color(
						colors_color[pick_i_color], db_int));

			picker_r = (EditText)root.findViewById(R.id.r);
			picker_g = (EditText)root.findViewById(R.id.g);
			picker_b = (EditText)root.findViewById(R.id.b);

			// The field is measured while holding four digits, and all three fields get that
			// width, so values up to 255 fit and the columns line up.
			picker_r.setText("0000");
			picker_r.measure(0, 0);
			int width = picker_r.getMeasuredWidth();
			picker_r.setWidth(width);
			picker_g.setWidth(width);
			picker_b.setWidth(width);
			picker_r.setText(Integer.toString(
						Color.red(colors_color[pick_i_color])));
			picker_g.setText(Integer.toString(
						Color.green(colors_color[pick_i_color])));
			picker_b.setText(Integer.toString(
						Color.blue(colors_color[pick_i_color])));

			// The listeners are attached only after the initial texts are set, so filling the
			// fields above does not fire the watcher. picker_rgb_inv = 0 marks all three fields as
			// valid.
			picker_picker.setOnColorChangedListener(new picker_OnColorChangedListener());
			TextWatcher tw = new rgb_TextWatcher();
			picker_r.addTextChangedListener(tw);
			picker_g.addTextChangedListener(tw);
			picker_b.addTextChangedListener(tw);
			picker_rgb_inv = 0;
			picker_flg = false;

			builder.setView(root);
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.can, null);

			picker_dialog = builder.create();
			Window window = picker_dialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			picker_dialog.setOnDismissListener(dialog_dismiss_listener);
			picker_dialog.show();
			// The positive button's click listener is replaced after show(), so pressing OK runs
			// picker_ok_OnClickListener instead of the dialog's automatic dismiss. Invalid input
			// can therefore keep the dialog open.
			window.getDecorView().findViewById(android.R.id.button1).setOnClickListener(
					new picker_ok_OnClickListener());
			// If the probe found a title panel id, that panel is removed from this dialog, since
			// the picker has no title.
			if (id_topPanel > 0)
				window.getDecorView().findViewById(id_topPanel).setVisibility(View.GONE);
		}
	}
	private int pick_i_color;
	private ColorPickerView picker_picker;
	private AlertDialog picker_dialog = null;
	private View picker_color;
	private GradientDrawable picker_color_drw;
	private EditText picker_r;
	private EditText picker_g;
	private EditText picker_b;
	/**
	 * Reacts to the colour wheel: repaints the swatch and its contrasting frame, then writes the
	 * components into the text fields. The write is skipped while picker_flg shows the change came
	 * from the fields themselves.
	 */
	private class picker_OnColorChangedListener implements
			ColorPickerView.OnColorChangedListener {

		@Override
		public void colorChanged(int color) {
			picker_color_drw.setColor(color);
			picker_color_drw.setStroke(density_int, frame_color(color, db_int));
			picker_color.invalidate();
			if (!picker_flg) {
				// picker_flg is raised around setText so rgb_TextWatcher ignores these edits.
				// Without it, each setText would send a partial colour back into the picker.
				picker_flg = true;
				picker_r.setText(Integer.toString(Color.red(color)));
				picker_g.setText(Integer.toString(Color.green(color)));
				picker_b.setText(Integer.toString(Color.blue(color)));
				picker_flg = false;
				picker_rgb_inv = 0;
			}
		}
	}
	/**
	 * Parses the three fields on every edit and drives the picker. picker_rgb_inv is a bitmask: 1
	 * for red, 2 for green, 4 for blue. It starts at 7, and each field that parses within 0..255
	 * clears its bit; an invalid field is sent as 0. Example: r = "300", g = "12", b = "" gives
	 * mask 5 and picker colour (0, 12, 0).
	 */
	private class rgb_TextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!picker_flg) {
				picker_rgb_inv = 7;
				int r;
				try {
					r = Integer.parseInt(picker_r.getText().toString().trim());
					if (r >= 0 && r <= 255)
						picker_rgb_inv &= ~1;
					else
						r = 0;
				} catch (NumberFormatException e) {
					r = 0;
				}
				int g;
				try {
					g = Integer.parseInt(picker_g.getText().toString().trim());
					if (g >= 0 && g <= 255)
						picker_rgb_inv &= ~2;
					else
						g = 0;
				} catch (NumberFormatException e) {
					g = 0;
				}
				int b;
				try {
					b = Integer.parseInt(picker_b.getText().toString().trim());
					if (b >= 0 && b <= 255)
						picker_rgb_inv &= ~4;
					else
						b = 0;
				} catch (NumberFormatException e) {
					b = 0;
				}
				// picker_flg suppresses the picker's callback from writing the fields back, which
				// would overwrite what the user is typing.
				picker_flg = true;
				picker_picker.setColor(r, g, b);
				picker_flg = false;
			}
		}
	}
	private boolean picker_flg;
	private int picker_rgb_inv;
	/**
	 * With mask 0 the picked colour goes only into the working copy, and the previews and list
	 * refresh. Prefs stay untouched until the colour dialog's own OK. A single set bit gives a
	 * message for that component, and any mix of bits gives the general message.
	 */
	private class picker_ok_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id;
			switch (picker_rgb_inv) {
				case 0:
					colors_color[pick_i_color] = picker_picker.getColor();
					draw_colors(colors_colors_bmp,
							colors_color[0], colors_color[1],
							colors_color[2], colors_color[3],
							db_int);
					colors_colors_img.invalidate();
					colors_adapter.notifyDataSetChanged();
					picker_dialog.dismiss();
					return;

				case 1:
					id = R.string.r_inv;
					break;

				case 2:
					id = R.string.g_inv;
					break;

				case 4:
					id = R.string.b_inv;
					break;

				default:
					id = R.string.rgb_inv;
					break;
			}
			show_error(id);
		}
	}
	/**
	 * Every list row carries only its index, and each cell is filled from colors_color at bind
	 * time, so notifyDataSetChanged shows edits made in the picker. Widths come from the
	 * measurements in set_colors_OnClickListener.
	 */
	private class colors_ViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			switch (view.getId()) {
				case R.id.part:
					((TextView)view).setText(colors_id_part[(Integer)data]);
					((TextView)view).setWidth(colors_part_w);
					return true;

				case R.id.color:
					GradientDrawable drw = (GradientDrawable)view.getBackground();
					drw.mutate();
					int color = colors_color[(Integer)data];
					drw.setColor(color);
					// The frame is drawn only once db_int holds the measured dialog background.
					// Before that it is -1 and there is nothing to contrast against.
					if (db_int >= 0)
						drw.setStroke(density_int,
								frame_color(color, db_int));
					return true;

				case R.id.r:
					((TextView)view).setText(getString(R.string.r) + ":"
							+ Integer.toString(Color.red(colors_color[(Integer)data])));
					((TextView)view).setWidth(colors_r_w);
					return true;

				case R.id.g:
					((TextView)view).setText(getString(R.string.g) + ":"
							+ Integer.toString(Color.green(colors_color[(Integer)data])));
					((TextView)view).setWidth(colors_g_w);
					return true;

				case R.id.b:
					((TextView)view).setText(getString(R.string.b) + ":"
							+ Integer.toString(Color.blue(colors_color[(Integer)data])));
					((TextView)view).setWidth(colors_b_w);
					return true;
			}
			return false;
		}
	}
	private List<Map<String, Object>> colors_data;
	/**
	 * Commits the four working colours to params and prefs and broadcasts kind 1. It then redraws
	 * the form's preview against the window background brightness wb_int, not the dialog's.
	 */
	private class colors_ok_OnClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("color_back", params.color_back =
					colors_color[0]);
			edit.putInt("color_rim", params.color_rim =
					colors_color[1]);
			edit.putInt("color_sclera", params.color_sclera =
					colors_color[2]);
			edit.putInt("color_iris", params.color_iris =
					colors_color[3]);
			edit.commit();
			change_notify(1);

			draw_colors(colors_bmp,
					params.color_back, params.color_rim,
					params.color_sclera, params.color_iris,
					wb_int);

			colors_img.invalidate();
		}
	}

	/**
	 * Screen position of the root view. It stays at Integer.MIN_VALUE until the first layout, so
	 * the surface callbacks wait for a real value before calling preview_init.
	 */
	private int root_off_x;
	private int root_off_y;

	/**
	 * 0 means not probed, -1 means probed with no title panel found, and a positive value is the
	 * id of the view to hide.
	 */
	private int id_topPanel = 0;
	/**
	 * The window title container and the content frame's foreground drawable. Both are hidden in
	 * position mode and restored afterwards. Either may be null when it cannot be identified.
	 */
	private ViewGroup ttl_cont;
	private FrameLayout cont_cont;
	private Drawable cont_ovl;

	/**
	 * Clears whichever dialog field points at the dismissed dialog. A non-null field therefore
	 * means that dialog is showing, which onPause and onConfigurationChanged rely on.
	 */
	private class dialog_OnDismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (dialog == colors_dialog)
				colors_dialog = null;
			else if (dialog == picker_dialog)
				picker_dialog = null;
			else if (dialog == anonym_dialog)
				anonym_dialog = null;
			else if (dialog == error_dialog)
				error_dialog = null;
		}
	}
	private dialog_OnDismissListener dialog_dismiss_listener;

	private class relay_ServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			relay = ((Relay.relay_Binder)service).getService();
			(relay.settings = Settings.this).min_size = Params.MIN_SIZE * scr_conf.density;
			min_dist = MIN_DIST * scr_conf.density;
			Intent intent = new Intent("org.cynono.aeyes.PosSize");
			intent.setPackage("org.cynono.aeyes");
			sendBroadcast(intent);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// relay_conn is cleared before stop_pos_size, so stop_pos_size does not try to unbind
			// a connection that is already gone.
			relay_conn = null;
			stop_pos_size();
		}
	}
	private relay_ServiceConnection relay_conn = null;

	/**
	 * Enters position mode with the service it will drive. It installs the touch listeners, hides
	 * the form and the window chrome, and then either shows the preview surface (preview) or
	 * covers the window with opaque black that pswin_Runnable fades.
	 */
	void service_ready(AeyesService service) {
		this.service = service;
		root.setOnTouchListener(new root_OnTouchListener());
		pointer.setOnTouchListener(new pointer_OnTouchListener());
		main.setVisibility(View.INVISIBLE);
		if (ttl_cont != null)
			ttl_cont.setVisibility(View.GONE);
		if (cont_cont != null)
			cont_cont.setForeground(null);
		if (preview) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			surface.getHolder().addCallback(surface_cb = new surface_SurfaceHolder_Callback());
			surface.setVisibility(View.VISIBLE);
		} else {
			pswin_drw = new ColorDrawable(0xFF000000);
			pswin_drw.setAlpha(255);
			window.setBackgroundDrawable(pswin_drw);
			pswin_handler = new Handler();
			pswin_runnable = new pswin_Runnable();
			pswin_handler.post(pswin_runnable);
		}
		// A negative leftMargin includes the initial Integer.MIN_VALUE, which means the pointer
		// has never been placed. The relayout lets Root.onLayout centre it.
		if (pointer_pos.leftMargin < 0)
			root.requestLayout();
	}

	private surface_SurfaceHolder_Callback surface_cb;

	/**
	 * Tracks the preview surface. preview_init runs only after Root has reported a real offset;
	 * otherwise Root.onLayout makes the call once the offset is known and surface_holder is set.
	 */
	private class surface_SurfaceHolder_Callback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surface_holder = holder;
			if (root_off_x >= 0)
				service.preview_init(holder,
						-root_off_x, -root_off_y);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surface_holder = null;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (root_off_x >= 0)
				service.preview_init(holder,
						-root_off_x, -root_off_y);
		}
	}
	private SurfaceHolder surface_holder = null;

	/**
	 * The pointer margins at the start of a pointer drag. Drag offsets are added to these values.
	 */
	private int org_x;
	private int org_y;

	/**
	 * Leaves position mode by undoing service_ready. It ends the service session, restores the
	 * chrome and background, shows the form and unbinds the Relay. The calls on service come first
	 * because service is nulled at the end. Once main is VISIBLE again, onPause and onBackPressed
	 * no longer call this.
	 */
	private void stop_pos_size() {
		root.setOnTouchListener(null);
		pointer.setOnTouchListener(null);
		service.pos_size_end();
		if (preview)
			service.preview_term();
		pointer.setVisibility(View.GONE);
		pointer_on = false;
		if (ttl_cont != null)
			ttl_cont.setVisibility(View.VISIBLE);
		if (cont_cont != null)
			cont_cont.setForeground(cont_ovl);
		if (preview) {
			surface.setVisibility(View.GONE);
			surface.getHolder().removeCallback(surface_cb);
			surface_cb = null;
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (pswin_handler != null) {
				pswin_handler.removeCallbacks(pswin_runnable);
				pswin_handler = null;
				pswin_runnable = null;
			}
			window.setBackgroundDrawable(win_back);
		}
		main.setVisibility(View.VISIBLE);
		if (relay_conn != null) {
			unbindService(relay_conn);
			relay_conn = null;
		}
		service = null;
	}

	private Handler pswin_handler = null;
	private pswin_Runnable pswin_runnable;
	/**
	 * Fades the black cover over the window. Starting at alpha 255 it subtracts 5 every 30 ms and
	 * stops at the first value at or below 144: after 23 steps, at 140, about 0.7 s.
	 */
	private class pswin_Runnable implements Runnable {

		@Override
		public void run() {
			int alpha = pswin_drw.getAlpha();
			if (alpha <= 144) {
				pswin_handler.removeCallbacks(pswin_runnable);
				pswin_handler = null;
				pswin_runnable = null;
			} else {
				pswin_drw.setAlpha(alpha - 5);
				// The background is set to null and then to the same drawable, so the window
				// receives a different drawable before the faded one is set again.
				window.setBackgroundDrawable(null);
				window.setBackgroundDrawable(pswin_drw);
				pswin_handler.postDelayed(pswin_runnable, 30);
			}
		}
	}

	private AeyesService service = null;
	private boolean pointer_on = false;
	/**
	 * Pointer ids in the order the fingers went down. Slot 0 is the primary finger. The array
	 * grows when more pointers are down than it has slots.
	 */
	private int[] id_seq = new int[3];
	/**
	 * Positions of the two tracked touches in root coordinates. With the pointer on, touch 0 is
	 * the pointer's centre and touch 1 the primary finger, so one finger plus the pointer act as a
	 * pinch.
	 */
	private float x_seq_0;
	private float y_seq_0;
	private float x_seq_1;
	private float y_seq_1;
	/**
	 * Anchors of the current gesture. last_* hold the previous resize positions. A last_x_0 or
	 * last_y_0 of NEGATIVE_INFINITY turns resizing off on that axis because the touches started
	 * closer than min_dist.
	 */
	private float x_0;
	private float y_0;
	private float x_1;
	private float y_1;
	private float min_dist;
	private float last_x_0;
	private float last_y_0;
	private float last_x_1;
	private float last_y_1;
	private float min_size;
	/**
	 * Whether touch 0 was left of (or above) touch 1 when resizing began. Resizing on an axis
	 * pauses while that order is reversed or the gap is below min_dist.
	 */
	private boolean x_rel;
	private boolean y_rel;
	/**
	 * Drag position of the eyes that is not yet committed. It goes into params on a second touch
	 * or on ACTION_UP.
	 */
	private float eyes_x;
	private float eyes_y;
	private class root_OnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The pointer id is taken from the index packed into the action with the pointer-id
			// mask and shift. For ACTION_DOWN and ACTION_MOVE that index is 0.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			int count = event.getPointerCount();
			int id = event.getPointerId(
					(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
						>> MotionEvent.ACTION_POINTER_ID_SHIFT);
			if (count > id_seq.length) {
				int[] new_id_seq = new int[count];
				System.arraycopy(id_seq, 0, new_id_seq, 0, id_seq.length);
				id_seq = new_id_seq;
			}
			// v_count counts the on-screen pointer as an extra touch, so "two touches" can mean
			// one finger plus the pointer.
			int v_count = pointer_on ? count + 1 : count;
			int i_seq = 0;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// count already includes the new pointer, so its id goes into the last slot.
					id_seq[count - 1] = id;
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Removes the lifted id and shifts the later ids down. i_seq keeps its former
					// slot. Example: [3, 5, 7] with id 5 lifting gives i_seq = 1 and leaves [3,
					// 7].
					while (i_seq < count && id_seq[i_seq] != id)
						++i_seq;
					for (int i = i_seq + 1; i < count; ++i)
						id_seq[i - 1] = id_seq[i];
					break;
			}
			int i = event.findPointerIndex(id_seq[0]);
			if (pointer_on) {
				int sh = pointer_pos.width >> 1;
				x_seq_0 = pointer_pos.leftMargin + sh;
				y_seq_0 = pointer_pos.topMargin + sh;
				x_seq_1 = event.getX(i);
				y_seq_1 = event.getY(i);
			} else {
				x_seq_0 = event.getX(i);
				y_seq_0 = event.getY(i);
				if (count > 1) {
					i = event.findPointerIndex(id_seq[1]);
					x_seq_1 = event.getX(i);
					y_seq_1 = event.getY(i);
				}
			}
			// ACTION_DOWN starts a drag from the first touch. With the pointer on, that is already
			// a pair, so resizing starts too. A later second touch starts resizing, and third or
			// later touches change nothing.
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					x_0 = x_seq_0;
					y_0 = y_seq_0;
					service.move_start();
					root_action_move(false);
					if (pointer_on)
						root_pointer_down();
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					if (v_count == 2)
						root_pointer_down();
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Acts only when one of the two tracked touches lifts. If other touches
					// remain, resizing restarts with the new pair; otherwise the gesture drops
					// back to dragging, anchored at the remaining touch.
					if (i_seq < (pointer_on ? 1 : 2))
						root_pointer_up(v_count > 2);
					break;

				case MotionEvent.ACTION_UP:
					if (pointer_on)
						root_pointer_up(false);
					service.move_end();
					// The final geometry is saved under keys prefixed with the current screen
					// configuration's qualif. Each configuration therefore keeps its own position
					// and size, and kind 2 announces the change.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat(scr_conf.qualif + "x",
							params.x = eyes_x);
					edit.putFloat(scr_conf.qualif + "y",
							params.y = eyes_y);
					edit.putFloat(scr_conf.qualif + "width",
							params.width);
					edit.putFloat(scr_conf.qualif + "height",
							params.height);
					edit.commit();
					change_notify(2);
					break;

				case MotionEvent.ACTION_MOVE:
					root_action_move(v_count > 1);
					break;
			}
			return true;
		}
	}

	/**
	 * Applies one move step and reports the geometry and the active finger's screen position to
	 * the service. Resizing changes params directly, while dragging only updates eyes_x/eyes_y.
	 */
	private void root_action_move(boolean resize) {
		float touch_x;
		float touch_y;
		if (pointer_on) {
			touch_x = root_off_x + x_seq_1;
			touch_y = root_off_y + y_seq_1;
		} else {
			touch_x = root_off_x + x_seq_0;
			touch_y = root_off_y + y_seq_0;
		}

		// Per axis, w is how differently the two touches moved. Near-equal moves pan the eyes.
		// Otherwise w becomes the fixed point shared by the old and new touch pairs, and the box
		// is scaled about it by r = new gap / old gap. Example: touches go from 100 and 300 to 100
		// and 400, so w = 100 and r = 1.5; x = 200 becomes 250, and width 80 becomes 120.
		if (resize) {
			if (last_x_0 >= 0) {
				x_0 = x_seq_0;
				x_1 = x_seq_1;
				// The empty branch skips scaling while the touches are too close or reversed.
				// last_x_* are still updated below, so resizing resumes from the current positions
				// instead of jumping.
				if (x_rel ? x_1 - x_0 < min_dist || last_x_1 - last_x_0 < min_dist :
						x_0 - x_1 < min_dist || last_x_0 - last_x_1 < min_dist) {
				} else {
					float w = (x_0 - last_x_0) - (x_1 - last_x_1);
					if (Math.abs(w) < 0.1f) {
						if ((params.x += x_0 - last_x_0) < 0)
							params.x = 0;
						else if (params.x + params.width * 2.1f > scr_conf.width)
							params.x = scr_conf.width - params.width * 2.1f;
					} else {
						w = last_x_0 + (last_x_1 - last_x_0) *
							(x_0 - last_x_0) / w;
						float r = (x_1 - x_0) / (last_x_1 - last_x_0);
						// A scale below min_size is limited to min_size, about the same fixed
						// point.
						if (params.width * r < min_size) {
							params.x = (params.x - w) * (min_size / params.width) + w;
							params.width = min_size;
						} else {
							params.x = (params.x - w) * r + w;
							params.width *= r;
						}
						// The horizontal extent of the eyes is taken as 2.1 times params.width:
						// two eyes with a gap of a tenth of a width, as draw_colors draws them.
						// Cutting width by x / 2.1 and setting x to 0 keeps the right edge where
						// it was.
						if (params.x < 0) {
							if ((params.width += params.x / 2.1f) < min_size)
								params.width = min_size;
							params.x = 0;
						}
						// If the box spills past the right edge, the width shrinks to fit. If that
						// would fall below min_size, the box keeps min_size and is pushed left
						// against the edge.
						if (params.x + params.width * 2.1f > scr_conf.width)
							if ((params.width = (scr_conf.width - params.x) /
										2.1f) < min_size) {
								params.width = min_size;
								params.x = scr_conf.width - min_size * 2.1f;
							}
					}
				}
				last_x_0 = x_0;
				last_x_1 = x_1;
			}
			if (last_y_0 >= 0) {
				y_0 = y_seq_0;
				y_1 = y_seq_1;
				if (y_rel ? y_1 - y_0 < min_dist || last_y_1 - last_y_0 < min_dist :
						y_0 - y_1 < min_dist || last_y_0 - last_y_1 < min_dist) {
				} else {
					// Same scheme as the horizontal axis, but height is the full vertical extent,
					// with no 2.1 factor.
					float w = (y_0 - last_y_0) - (y_1 - last_y_1);
					if (Math.abs(w) < 0.1f) {
						if ((params.y += y_0 - last_y_0) < 0)
							params.y = 0;
						else if (params.y + params.height > scr_conf.height)
							params.y = scr_conf.height - params.height;
					} else {
						w = last_y_0 + (last_y_1 - last_y_0) *
							(y_0 - last_y_0) / w;
						float r = (y_1 - y_0) / (last_y_1 - last_y_0);
						if (params.height * r < min_size) {
							params.y = (params.y - w) * (min_size / params.height) + w;
							params.height = min_size;
						} else {
							params.y = (params.y - w) * r + w;
							params.height *= r;
						}
						if (params.y < 0) {
							if ((params.height += params.y) < min_size)
								params.height = min_size;
							params.y = 0;
						}
						if (params.y + params.height > scr_conf.height)
							if ((params.height = scr_conf.height -
										params.y) < min_size) {
								params.height = min_size;
								params.y = scr_conf.height - min_size;
							}
					}
				}
				last_y_0 = y_0;
				last_y_1 = y_1;
			}
			service.move(params.x,
					params.y,
					params.width,
					params.height,
					touch_x, touch_y);
		} else {
			// Dragging offsets the committed params by the primary touch's travel since x_0/y_0
			// and clamps the box to the screen. params itself is left alone until the gesture
			// commits.
			eyes_x = params.x + (x_seq_0 - x_0);
			eyes_y = params.y + (y_seq_0 - y_0);
			if (eyes_x < 0)
				eyes_x = 0;
			else if (eyes_x + params.width * 2.1f > scr_conf.width)
				eyes_x = scr_conf.width - params.width * 2.1f;
			if (eyes_y < 0)
				eyes_y = 0;
			else if (eyes_y + params.height > scr_conf.height)
				eyes_y = scr_conf.height - params.height;
			service.move(eyes_x, eyes_y,
					params.width, params.height,
					touch_x, touch_y);
		}
	}

	/**
	 * Commits the drag position before resizing starts, because resizing works on params.
	 */
	private void root_pointer_down() {
		params.x = eyes_x;
		params.y = eyes_y;
		resize_init();
	}

	/**
	 * With touches remaining, resizing restarts on the new pair. Otherwise the drag restarts from
	 * the current geometry, anchored at the touch still down.
	 */
	private void root_pointer_up(boolean resize) {
		if (resize)
			resize_init();
		else {
			eyes_x = params.x;
			eyes_y = params.y;
			x_0 = x_seq_0;
			y_0 = y_seq_0;
		}
	}

	/**
	 * Enables resizing on each axis only if the two touches start at least min_dist apart there.
	 * That also fixes x_rel/y_rel, the order the touches must keep.
	 */
	private void resize_init() {
		x_0 = x_seq_0;
		x_1 = x_seq_1;
		if (Math.abs(x_0 - x_1) < min_dist)
			last_x_0 = Float.NEGATIVE_INFINITY;
		else {
			last_x_0 = x_0;
			last_x_1 = x_1;
			x_rel = x_0 < x_1;
		}
		y_0 = y_seq_0;
		y_1 = y_seq_1;
		if (Math.abs(y_0 - y_1) < min_dist)
			last_y_0 = Float.NEGATIVE_INFINITY;
		else {
			last_y_0 = y_0;
			last_y_1 = y_1;
			y_rel = y_0 < y_1;
		}
	}

	/**
	 * Drags the on-screen pointer. Event coordinates are relative to the pointer view, so adding
	 * the current margins gives stable root coordinates even though the view moves. The margins
	 * become the start margins plus the finger's travel.
	 */
	private class pointer_OnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					x_0 = (org_x = pointer_pos.leftMargin) + event.getX();
					y_0 = (org_y = pointer_pos.topMargin) + event.getY();
					service.move_start();
					// THROUGH

				case MotionEvent.ACTION_MOVE:
					x_1 = pointer_pos.leftMargin + event.getX();
					y_1 = pointer_pos.topMargin + event.getY();
					int x = org_x + Math.round(x_1 - x_0);
					int y = org_y + Math.round(y_1 - y_0);
					// The pointer's centre is kept inside the root, from -sh up to width - sh - 1,
					// the same bounds Root.onLayout uses.
					int sh = pointer_pos.width >> 1;
					if (x < -sh)
						x = -sh;
					else if (x + sh >= root.getWidth())
						x = root.getWidth() - sh - 1;
					if (y < -sh)
						y = -sh;
					else if (y + sh >= root.getHeight())
						y = root.getHeight() - sh - 1;
					pointer_pos.leftMargin = x;
					pointer_pos.topMargin = y;
					pointer.requestLayout();
					// Unless touch_dis is set, the finger's screen position goes to the service
					// with all geometry at zero.
					if (!params.touch_dis)
						service.move(0, 0, 0, 0, root_off_x + x_1, root_off_y + y_1);
					break;

				case MotionEvent.ACTION_UP:
					service.move_end();
					break;

				default:
					return false;
			}
			return true;
		}
	}
	private ImageView pointer;
	private FrameLayout.LayoutParams pointer_pos;

	private class pos_size_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Position mode starts only when no Relay connection exists and the battery level
			// entry is valid. check_level shows its own error otherwise. If bindService fails,
			// relay_conn is cleared so a later tap can retry.
			if (relay_conn == null && !check_level(false)) {
				Intent intent = new Intent(Settings.this, Relay.class);
				if (!bindService(intent,
							relay_conn = new relay_ServiceConnection(),
							Context.BIND_AUTO_CREATE))
					relay_conn = null;
			}
		}
	}

	/**
	 * Opens a single-choice list for the eye whose button was tapped. The button identity selects
	 * the eye.
	 */
	private class aud_dir_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.aud_dir2);
			int i_eye = v == aud_dir[0] ? 0 : 1;
			builder.setSingleChoiceItems(
					aud_dir_adapter,
					params.i_aud_dir[i_eye],
					new aud_dir_sel_OnClickListener(i_eye));
			show_anonym_dialog(builder);
		}
	}

	private class aud_dir_sel_OnClickListener implements
			DialogInterface.OnClickListener {
		private int i_eye;

		public aud_dir_sel_OnClickListener(int i_eye) {
			this.i_eye = i_eye;
		}

		/**
		 * Stores the choice in params, updates the button label, saves it under the eye's key and
		 * broadcasts kind 0. The same pattern is used by the other per-eye selection listeners.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			aud_dir[i_eye].setText(aud_dir_strs[params.i_aud_dir[i_eye] = which]);
			dialog.dismiss();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("i_aud_dir_" + eye_suffix[i_eye],
					params.i_aud_dir[i_eye]);
			edit.commit();
			change_notify(0);
		}
	}

	/**
	 * Asks an image picker to crop into a private temporary file. Size and aspect come from the
	 * wallpaper's desired minimum dimensions, falling back to the screen size when a dimension is
	 * not positive.
	 */
	private class set_back_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (check_level(false))
				return;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra("setWallpaper", false);
			intent.putExtra("scale", true);
			WallpaperManager wm = WallpaperManager.getInstance(Settings.this);
			int size = wm.getDesiredMinimumWidth();
			if (size <= 0)
				size = scr_conf.width;
			intent.putExtra("aspectX", size);
			intent.putExtra("outputX", size);
			size = wm.getDesiredMinimumHeight();
			if (size <= 0)
				size = scr_conf.height;
			intent.putExtra("aspectY", size);
			intent.putExtra("outputY", size);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("crop", "true");
			try {
				// An empty private file is created first, so it exists before its path is passed
				// as EXTRA_OUTPUT. If creation fails, nothing is started.
				FileOutputStream fos = openFileOutput("back.$$$", MODE_PRIVATE);
				fos.close();
			} catch (Exception e) {
				return;
			}
			back_temp = getFileStreamPath("back.$$$");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(back_temp));
			intent.putExtra("outputFormat", "PNG");
			// With no activity able to handle the request, an error is shown instead of starting
			// it.
			if (getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
				show_error(R.string.back_nf);
				return;
			}
			try {
				startActivityForResult(intent, 0);
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The temporary path is rebuilt here rather than taken from back_temp, so this does not
		// depend on that field surviving since the request.
		back_temp = getFileStreamPath("back.$$$");
		try {
			if (data == null) {
				try {
					back_temp.delete();
				} catch (Exception e) {}
				back_temp = null;
				return;
			}
			Uri uri = data.getData();
			// With no URI, the picker is expected to have written into the temporary file, and an
			// empty file means no image. With a URI, its content is copied into the temporary
			// file.
			if (uri == null) {
				if (back_temp.length() == 0)
					return;
			} else {
				FileOutputStream fos;
				try {
					fos = openFileOutput("back.$$$", MODE_PRIVATE);
				} catch (Exception e2) {
					return;
				}
				try {
					ContentResolver cr = getContentResolver();
					InputStream is = null;
					try {
						is = cr.openInputStream(uri);
						byte[] buff = new byte[4096];
						for (int n; (n = is.read(buff)) != -1;)
							fos.write(buff, 0, n);
						is.close();
					} catch (Exception e) {
						try {
							is.close();
						} catch (Exception e2) {}
						return;
					}
				} finally {
					try {
						fos.close();
					} catch (Exception e) {}
				}
			}
			// The image is decoded first as a check. Only a file that decodes becomes the stored
			// "back" file, and every failure path still deletes the temporary file in the outer
			// finally.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = scr_conf.densityDpi;
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeFile(back_temp.getPath(), opts);
			} catch (Exception e) {}
			if (bmp == null)
				return;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(back_temp);
			} catch (Exception e) {}
			try {
				FileOutputStream fos;
				try {
					fos = openFileOutput("back", MODE_PRIVATE);
				} catch (Exception e) {
					return;
				}
				try {
					FileChannel src = fis.getChannel();
					FileChannel dst = fos.getChannel();
					src.transferTo(0, src.size(), dst);
					src.close();
					dst.close();
				} catch (Exception e) {
					return;
				} finally {
					try {
						fos.close();
					} catch (Exception e) {}
				}
			} finally {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			// On success the preview and its frame are shown, and a Back broadcast within the
			// app's package announces the new background.
			back_bmp = bmp;
			back_img.setImageBitmap(back_bmp);
			set_back_size();
			back_frm.setVisibility(View.VISIBLE);
			unset_back.setVisibility(View.VISIBLE);
			Intent intent = new Intent("org.cynono.aeyes.Back");
			intent.setPackage("org.cynono.aeyes");
			sendBroadcast(intent);
		} finally {
			try {
				back_temp.delete();
			} catch (Exception e) {}
			back_temp = null;
		}
	}

	private class unset_back_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.unset2);
			builder.setMessage(R.string.unset_msg);
			builder.setPositiveButton(R.string.ok,
					new unset_back_ok_OnClickListener());
			builder.setNegativeButton(R.string.can, null);
			show_anonym_dialog(builder);
		}
	}

	private class unset_back_ok_OnClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getFileStreamPath("back").delete();
			back_bmp = null;
			back_img.setImageDrawable(null);
			back_frm.setVisibility(View.GONE);
			unset_back.setVisibility(View.GONE);
			Intent intent = new Intent("org.cynono.aeyes.Back");
			intent.setPackage("org.cynono.aeyes");
			sendBroadcast(intent);
		}
	}

	private class no_touch_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.no_touch_2);
			int i_eye = v == no_touch[0] ? 0 : 1;
			// When touch_dis is on, the shorter adapter drops the first entry, so stored indices
			// are shown shifted down by one. no_touch_sel_OnClickListener adds the one back.
			builder.setSingleChoiceItems(
					params.touch_dis ? no_touch_adapter2 : no_touch_adapter,
					params.i_no_touch[i_eye] - (params.touch_dis ? 1 : 0),
					new no_touch_sel_OnClickListener(i_eye));
			show_anonym_dialog(builder);
		}
	}

	private class no_touch_sel_OnClickListener implements
			DialogInterface.OnClickListener {
		private int i_eye;

		public no_touch_sel_OnClickListener(int i_eye) {
			this.i_eye = i_eye;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Example: with touch_dis on, tapping row 0 stores index 1. The fixed or target option
			// group is shown only for the matching choice.
			if (params.touch_dis)
				++which;
			no_touch[i_eye].setText(no_touch_strs[params.i_no_touch[i_eye] = which]);
			fixed_g[i_eye].setVisibility(which == Params.I_NO_TOUCH_FIXED ? View.VISIBLE : View.GONE);
			target_g[i_eye].setVisibility(which == Params.I_NO_TOUCH_TARGET ? View.VISIBLE : View.GONE);
			dialog.dismiss();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("i_no_touch_" + eye_suffix[i_eye],
					params.i_no_touch[i_eye]);
			edit.commit();
			change_notify(0);
		}
	}

	/**
	 * Marks target choices as disabled when the device lacks the magnetic sensor, the
	 * accelerometer or audio capture. getView greys those rows, and isEnabled stops them from
	 * being picked.
	 */
	private class target_ArrayAdapter extends ArrayAdapter<String> {

		public target_ArrayAdapter(Context context,
				int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			switch (position) {
				case Params.I_TARGET_ORIENTATION:
					return mag_avail;

				case Params.I_TARGET_INCLINATION:
					return acc_avail;

				case Params.I_TARGET_AUDIO:
					return audio_avail;
			}
			return true;
		}
	}

	private class target_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.target2);
			int i_eye = v == target[0] ? 0 : 1;
			builder.setSingleChoiceItems(
					target_adapter,
					params.i_target[i_eye],
					new target_sel_OnClickListener(i_eye));
			show_anonym_dialog(builder);
		}
	}

	private class target_sel_OnClickListener implements
			DialogInterface.OnClickListener {
		private int i_eye;

		public target_sel_OnClickListener(int i_eye) {
			this.i_eye = i_eye;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Hour and minute targets show the time zone group, and the audio target shows the
			// audio direction group.
			target[i_eye].setText(target_strs[params.i_target[i_eye] = which]);
			time_zone_g[i_eye].setVisibility(which == Params.I_TARGET_HOUR ||
					which == Params.I_TARGET_MINUTE ? View.VISIBLE : View.GONE);
			aud_dir_g[i_eye].setVisibility(which == Params.I_TARGET_AUDIO ? View.VISIBLE : View.GONE);
			dialog.dismiss();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("i_target_" + eye_suffix[i_eye],
					params.i_target[i_eye]);
			edit.commit();
			change_notify(0);
		}
	}

	private class fixed_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.no_touch_2);
			int i_eye = v == fixed[0] ? 0 : 1;
			builder.setSingleChoiceItems(
					fixed_adapter,
					params.i_fixed[i_eye],
					new fixed_sel_OnClickListener(i_eye));
			show_anonym_dialog(builder);
		}
	}

	private class fixed_sel_OnClickListener implements
			DialogInterface.OnClickListener {
		private int i_eye;

		public fixed_sel_OnClickListener(int i_eye) {
			this.i_eye = i_eye;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fixed[i_eye].setText(fixed_strs[params.i_fixed[i_eye] = which]);
			dialog.dismiss();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("i_fixed_" + eye_suffix[i_eye],
					params.i_fixed[i_eye]);
			edit.commit();
			change_notify(0);
		}
	}

	/**
	 * List entry whose equality and hash use only the zone id, so indexOf with a probe item that
	 * has just an id finds the entry. toString gives the adapter its display text.
	 */
	private class time_zone_item {

		String id;
		String str;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof time_zone_item))
				return false;
			return id.equals(((time_zone_item)o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return str;
		}
	}

	private class time_zone_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.time_zone);
			int i_eye = v == time_zone[0] ? 0 : 1;
			builder.setSingleChoiceItems(
					time_zone_adapter,
					i_time_zone[i_eye],
					new time_zone_sel_OnClickListener(i_eye));
			show_anonym_dialog(builder);
		}
	}

	private class time_zone_sel_OnClickListener implements
			DialogInterface.OnClickListener {
		private int i_eye;

		public time_zone_sel_OnClickListener(int i_eye) {
			this.i_eye = i_eye;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The list position goes into i_time_zone, and the zone id goes into params and prefs.
			time_zone_item item = time_zone_list.get(i_time_zone[i_eye] = which);
			params.time_zone[i_eye] = item.id;
			time_zone[i_eye].setText(item.str);
			dialog.dismiss();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("time_zone_" + eye_suffix[i_eye],
					params.time_zone[i_eye]);
			edit.commit();
			change_notify(0);
		}
	}

	private class touch_dis_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SharedPreferences.Editor edit = prefs.edit();
			// Turning touch_dis on moves any eye set to I_NO_TOUCH_RETAIN to I_NO_TOUCH_FIXED and
			// shows its fixed group. This keeps the stored value within the shortened list that
			// no_touch_adapter2 offers.
			if (params.touch_dis = ((CheckBox)v).isChecked()) {
				no_touch_t.setText(R.string.no_touch_2);
				for (int i_eye = 0; i_eye < 2; ++i_eye)
					if (params.i_no_touch[i_eye] == Params.I_NO_TOUCH_RETAIN) {
						params.i_no_touch[i_eye] = Params.I_NO_TOUCH_FIXED;
						no_touch[i_eye].setText(no_touch_strs[Params.I_NO_TOUCH_FIXED]);
						fixed_g[i_eye].setVisibility(View.VISIBLE);
						edit.putInt("i_no_touch_" + eye_suffix[i_eye],
								Params.I_NO_TOUCH_FIXED);
					}
			} else
				no_touch_t.setText(R.string.no_touch_1);
			edit.putBoolean("touch_dis", params.touch_dis);
			edit.commit();
			change_notify(0);
		}
	}

	private AlertDialog anonym_dialog = null;

	/**
	 * Only the most recently shown list or confirm dialog is tracked, so onPause can dismiss it.
	 */
	private void show_anonym_dialog(AlertDialog.Builder builder) {
		anonym_dialog = builder.create();
		anonym_dialog.setOnDismissListener(dialog_dismiss_listener);
		anonym_dialog.show();
	}

	/**
	 * Chooses a frame colour that stands out against both a colour and a background, each judged
	 * by its RGB sum from 0 to 765, with 382 as the midpoint. Both dark gives white and both light
	 * gives black. Otherwise the darker sum above 191 gives black, the brighter sum below 573
	 * gives white, and anything else gives grey. Example: 700 and 100 give grey.
	 */
	private int frame_color(int color, int bk_int) {
		int col_int = Color.red(color) + Color.green(color) + Color.blue(color);
		int frame;
		if (bk_int < 382 && col_int < 382)
			frame = 0xFFFFFFFF;
		else if (bk_int > 382 && col_int > 382)
			frame = 0xFF000000;
		else {
			int lower, higher;
			if (bk_int < col_int) {
				lower = bk_int;
				higher = col_int;
			} else {
				lower = col_int;
				higher = bk_int;
			}
			frame = lower > 191 ? 0xFF000000 : higher < 573 ? 0xFFFFFFFF : 0xFF808080;
		}
		return frame;
	}

	/**
	 * Paints a colour preview: the back colour with a one-density-pixel frame chosen by the same
	 * rule as frame_color, then two eyes of 30 by 40 dp, each an outer rim oval, a sclera inset 10
	 * percent and an iris one sixth the size. The loop runs exactly twice.
	 */
	private void draw_colors(Bitmap bmp,
			int color_back, int color_rim,
			int color_sclera, int color_iris,
			int bk_int) {
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color_back);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		int eb_int = Color.red(color_back) + Color.green(color_back) +
			Color.blue(color_back);
		int color;
		if (bk_int < 382 && eb_int < 382)
			color = 0xFFFFFFFF;
		else if (bk_int > 382 && eb_int > 382)
			color = 0xFF000000;
		else {
			int lower, higher;
			if (bk_int < eb_int) {
				lower = bk_int;
				higher = eb_int;
			} else {
				lower = eb_int;
				higher = bk_int;
			}
			color = lower > 191 ? 0xFF000000 : higher < 573 ? 0xFFFFFFFF : 0xFF808080;
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scr_conf.density);
		float wh = scr_conf.density / 2;
		canvas.drawRect(wh, wh, colors_bmp.getWidth() - wh, colors_bmp.getHeight() - wh, paint);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		float width = 30 * scr_conf.density;
		float height = 40 * scr_conf.density;
		float w2 = width * .1f;
		float h2 = height * .1f;
		float y = 2 * scr_conf.density;
		float x = y;
		float x2 = x + width * .69444444f;
		float y2 = y + height * .41666666f;
		float w3 = width / 6;
		float h3 = height / 6;
		for (boolean side = false; ;) {
			paint.setColor(color_rim);
			canvas.drawOval(new RectF(x, y, x + width, y + height), paint);
			paint.setColor(color_sclera);
			canvas.drawOval(new RectF(x + w2, y + h2, x + width - w2, y + height - h2),
					paint);
			paint.setColor(color_iris);
			canvas.drawOval(new RectF(x2, y2, x2 + w3, y2 + h3), paint);
			if (side)
				break;
			// The second eye starts a tenth of a width past the first, giving the 2.1-width span
			// the position clamps use. Its iris sits 0.139 of a width into it, while the first
			// eye's sits at 0.694, so both irises lie toward the middle.
			x += width + w2;
			x2 += width * .54444444f;
			side = true;
		}
	}

	private AlertDialog error_dialog = null;

	/**
	 * The dialog is kept in error_dialog, so onPause can dismiss it.
	 */
	private void show_error(int id_msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.err);
		builder.setMessage(id_msg);
		builder.setPositiveButton(R.string.ok, null);
		error_dialog = builder.create();
		error_dialog.setOnDismissListener(dialog_dismiss_listener);
		error_dialog.show();
	}

	private class level_OnFocusChangeListener implements View.OnFocusChangeListener {

		/**
		 * When the level field loses focus in touch mode while holding an invalid value, focus and
		 * scrolling return to it. The request is posted so it runs after the current focus change
		 * completes. check_level has already shown the error.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus &&
						check_level(false) && level.isInTouchMode())
				level.post(new Runnable() {

							@SuppressWarnings("hiding")
							@Override
							public void run() {
								level.requestFocus();
								level.requestRectangleOnScreen(
										new Rect(0, 0, 0, level.getHeight()));
							}
						});
		}
	}

	/**
	 * Returns true when the entry is invalid. Callers then stop, so position mode, picking a
	 * background or leaving cannot go ahead. Empty text is accepted as level 0 only when battery
	 * is unchecked, and otherwise only 1 to 99 is accepted; "100" is rejected. Valid changed
	 * values are saved and broadcast as kind 0.
	 */
	private boolean check_level(boolean pause) {
		boolean new_battery = battery.isChecked();
		int new_level;
		String str = level.getText().toString().trim();
		if (str.length() == 0) {
			if (new_battery) {
				// When pausing, a toast is used instead of a dialog, because onPause is about to
				// dismiss the dialogs.
				if (pause) {
					show_error_pause();
					return true;
				}
				show_error(R.string.level_inv2);
				return true;
			}
			new_level = 0;
		} else {
			new_level = -1;

			try {
				new_level = Integer.parseInt(str);
				if (new_level <= 0 || new_level >= 100)
					new_level = -1;
			} catch (NumberFormatException e) {
			}

			if (new_level < 0) {
				if (pause) {
					show_error_pause();
					return true;
				}
				show_error(R.string.level_inv1);
				return true;
			}
		}
		if (new_battery != params.battery ||
				new_level != params.level) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("battery", params.battery = new_battery);
			edit.putInt("level", params.level = new_level);
			edit.commit();
			change_notify(0);
		}
		return false;
	}

	private void show_error_pause() {
		Toast toast = new Toast(getApplicationContext());
		View view = getLayoutInflater().inflate(R.layout.level_inv, null);
		Bitmap bmp = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_alert);
		// The decoded icon is copied into a mutable bitmap so it can be tinted by multiplying with
		// the opaque text colour.
		bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(bmp).drawColor(((TextView)view.findViewById(
						R.id.text)).getTextColors().getDefaultColor() |
					0xff000000,
				PorterDuff.Mode.MULTIPLY);
		((ImageView)view.findViewById(R.id.icon)).setImageBitmap(bmp);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Kinds used here: 0 for per-eye and battery settings, 1 for colours, 2 for position and size.
	 */
	private void change_notify(int kind) {
		Intent intent = new Intent("org.cynono.aeyes.Prefs");
		intent.setPackage("org.cynono.aeyes");
		intent.putExtra("kind", kind);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Outside preview mode, the screen closes unless the current live wallpaper belongs to
		// this app's package.
		preview = getIntent().getBooleanExtra("android.service.wallpaper.PREVIEW_MODE", false);
		if (!preview) {
			WallpaperInfo wi = WallpaperManager.getInstance(this).getWallpaperInfo();
			if (wi == null || !wi.getPackageName().equals("org.cynono.aeyes")) {
				finish();
				return;
			}
		}

		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		params = new Params();
		// corrected collects every case below where stored values had to be repaired, so they are
		// written back once.
		boolean corrected = Params.get_params(prefs, params);

		List<String> ids = Arrays.asList(TimeZone.getAvailableIDs());
		time_zone_list = new ArrayList<time_zone_item>();
		XmlResourceParser xrp = getResources().getXml(R.xml.time_zones);
		try {
			// Skips to the root element, then reads each child element. Its first attribute is the
			// zone id, kept only if the device knows it, and its text is the label. A parse error
			// keeps whatever entries were gathered.
			while (xrp.next() != XmlPullParser.START_TAG)
				;
			for (xrp.next(); xrp.getEventType() != XmlPullParser.END_TAG;) {
				String id = xrp.getAttributeValue(0);
				if (ids.contains(id)) {
					time_zone_item item = new time_zone_item();
					item.id = id;
					item.str = xrp.nextText();
					time_zone_list.add(item);
				}
				while (xrp.getEventType() != XmlPullParser.END_TAG)
					xrp.next();
				xrp.next();
			}
		} catch (Exception e) {
		}
		xrp.close();
		time_zone_list.trimToSize();
		// A single probe item looks up both eyes' saved ids. Missing ids fall back to the device's
		// default zone, or to the first listed zone. With an empty list the indices stay -1, and
		// the time zone buttons are disabled below.
		time_zone_item item = new time_zone_item();
		item.id = params.time_zone[0];
		i_time_zone[0] = time_zone_list.indexOf(item);
		item.id = params.time_zone[1];
		i_time_zone[1] = time_zone_list.indexOf(item);
		if ((i_time_zone[0] < 0 || i_time_zone[1] < 0) && time_zone_list.size() > 0) {
			String def_id = TimeZone.getDefault().getID();
			item.id = def_id;
			int i_def = time_zone_list.indexOf(item);
			if (i_def < 0)
				def_id = time_zone_list.get(i_def = 0).id;
			if (i_time_zone[0] < 0) {
				params.time_zone[0] = def_id;
				i_time_zone[0] = i_def;
			}
			if (i_time_zone[1] < 0) {
				params.time_zone[1] = def_id;
				i_time_zone[1] = i_def;
			}
			corrected = true;
		}

		SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		mag_avail = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
		acc_avail = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
		audio_avail = false;
		// Audio capture is assumed from GINGERBREAD on. Older systems count as capable only if
		// MediaPlayer has a snoop method taking short[] and int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			audio_avail = true;
		else
			try {
				MediaPlayer.class.getMethod(
						"snoop", short[].class, int.class);
				audio_avail = true;
			} catch (Exception e) {
			}
		// The checks run in this order, so a missing magnetic sensor moves the eye to inclination,
		// and a missing accelerometer then moves it on to hour.
		for (int i = 0; i < 2; ++i) {
			if (params.i_target[i] == Params.I_TARGET_ORIENTATION && !mag_avail) {
				params.i_target[i] = Params.I_TARGET_INCLINATION;
				corrected = true;
			}
			if (params.i_target[i] == Params.I_TARGET_INCLINATION && !acc_avail) {
				params.i_target[i] = Params.I_TARGET_HOUR;
				corrected = true;
			}
			if (params.i_target[i] == Params.I_TARGET_AUDIO && !audio_avail) {
				params.i_target[i] = Params.I_TARGET_HOUR;
				corrected = true;
			}
		}

		if (corrected) {
			SharedPreferences.Editor edit = prefs.edit();
			for (int i_eye = 0; i_eye < 2; ++i_eye) {
				char suffix = eye_suffix[i_eye];
				edit.putInt("i_no_touch_" + suffix, params.i_no_touch[i_eye]);
				edit.putInt("i_fixed_" + suffix, params.i_fixed[i_eye]);
				edit.putInt("i_target_" + suffix, params.i_target[i_eye]);
				edit.putString("time_zone_" + suffix, params.time_zone[i_eye]);
				edit.putInt("i_aud_dir_" + suffix, params.i_aud_dir[i_eye]);
			}
			edit.putBoolean("battery", params.battery);
			edit.putInt("level", params.level);
			edit.commit();
			change_notify(0);
		}

		setContentView(R.layout.settings);

		TypedValue tv = new TypedValue();
		// wb_int is the RGB sum of the theme background, later used to pick the preview frame and
		// the background frame colour.
		if (getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
			int bg = getResources().getColor(tv.resourceId);
			wb_int = Color.red(bg) + Color.green(bg) + Color.blue(bg);
		} else
			wb_int = 0;
		// The theme's window background is read and set explicitly, so stop_pos_size can restore
		// it after the black cover.
		window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		TypedArray ta = obtainStyledAttributes(
				new int[] {android.R.attr.windowBackground});
		win_back = ta.getDrawable(0);
		ta.recycle();
		window.setBackgroundDrawable(win_back);
		// The title container is looked up by its system id. Otherwise the parent of the title
		// view is used, but only if its height equals the theme's title size, so some other
		// container is not hidden.
		ttl_cont =
			(ViewGroup)findViewById(
					Resources.getSystem().getIdentifier("title_container", "id", "android"));
		if (ttl_cont == null) {
			ttl_cont = (ViewGroup)findViewById(android.R.id.title).getParent();
			ta = obtainStyledAttributes(
					new int[] {android.R.attr.windowTitleSize});
			if (ttl_cont.getLayoutParams().height !=
					ta.getDimensionPixelSize(0, 0))
				ttl_cont = null;
			ta.recycle();
		}
		cont_cont = (FrameLayout)findViewById(android.R.id.content);
		if (cont_cont != null)
			cont_ovl = cont_cont.getForeground();

		root = (FrameLayout)findViewById(R.id.root);
		main = (ScrollView)findViewById(R.id.main);
		touch_dis = (CheckBox)findViewById(R.id.touch_dis);
		touch_dis.setOnClickListener(new touch_dis_OnClickListener());
		touch_dis.setChecked(params.touch_dis);
		no_touch_t = (TextView)findViewById(R.id.no_touch_t);
		no_touch_t.setText(params.touch_dis ? R.string.no_touch_2 : R.string.no_touch_1);
		// The shortened no-touch list holds the second and third entries for use while touch_dis
		// is on.
		no_touch_strs2 = new String[] {(no_touch_strs =
					getResources().getStringArray(R.array.no_touch_strs))[1],
				no_touch_strs[2]};

		no_touch_adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, no_touch_strs);
		no_touch_adapter2 = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, no_touch_strs2);
		OnClickListener no_touch_ocl = new no_touch_OnClickListener();

		fixed_strs = getResources().getStringArray(R.array.fixed_strs);
		fixed_adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, fixed_strs);
		OnClickListener fixed_ocl = new fixed_OnClickListener();

		target_strs = getResources().getStringArray(R.array.target_strs);

		target_adapter = new target_ArrayAdapter(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, target_strs);
		OnClickListener target_ocl = new target_OnClickListener();

		time_zone_adapter = new ArrayAdapter<time_zone_item>(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, time_zone_list);
		OnClickListener time_zone_ocl = new time_zone_OnClickListener();

		aud_dir_strs = getResources().getStringArray(R.array.aud_dir_strs);
		aud_dir_adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, aud_dir_strs);
		OnClickListener aud_dir_ocl = new aud_dir_OnClickListener();

		// Wires each eye's buttons and labels from params, and shows only the option groups the
		// current choices need.
		for (int i = 0; i < 2; ++i) {
			no_touch[i] = (Button)findViewById(i == 0 ? R.id.no_touch_r : R.id.no_touch_l);
			no_touch[i].setText(no_touch_strs[params.i_no_touch[i]]);
			no_touch[i].setOnClickListener(no_touch_ocl);

			fixed_g[i] = (LinearLayout)findViewById(i == 0 ? R.id.fixed_g_r : R.id.fixed_g_l);
			fixed[i] = (Button)findViewById(i == 0 ? R.id.fixed_r : R.id.fixed_l);
			fixed[i].setText(fixed_strs[params.i_fixed[i]]);
			fixed[i].setOnClickListener(fixed_ocl);

			target_g[i] = (LinearLayout)findViewById(i == 0 ? R.id.target_g_r : R.id.target_g_l);
			target[i] = (Button)findViewById(i == 0 ? R.id.target_r : R.id.target_l);
			target[i].setText(target_strs[params.i_target[i]]);
			target[i].setOnClickListener(target_ocl);

			switch (params.i_no_touch[i]) {
				case Params.I_NO_TOUCH_FIXED:
					fixed_g[i].setVisibility(View.VISIBLE);
					break;

				case Params.I_NO_TOUCH_TARGET:
					target_g[i].setVisibility(View.VISIBLE);
					break;
			}

			time_zone_g[i] = (LinearLayout)findViewById(i == 0 ? R.id.time_zone_g_r : R.id.time_zone_g_l);
			time_zone[i] = (Button)findViewById(i == 0 ? R.id.time_zone_r : R.id.time_zone_l);
			// Without any usable zone, the buttons are disabled. This keeps get(i_time_zone[i])
			// from running with index -1.
			if (time_zone_list.size() > 0) {
				time_zone[i].setText(time_zone_list.get(i_time_zone[i]).str);
				time_zone[i].setOnClickListener(time_zone_ocl);
			} else
				time_zone[i].setEnabled(false);

			aud_dir_g[i] = (LinearLayout)findViewById(i == 0 ? R.id.aud_dir_g_r : R.id.aud_dir_g_l);
			aud_dir[i] = (Button)findViewById(i == 0 ? R.id.aud_dir_r : R.id.aud_dir_l);
			aud_dir[i].setText(aud_dir_strs[params.i_aud_dir[i]]);
			aud_dir[i].setOnClickListener(aud_dir_ocl);

			switch (params.i_target[i]) {
				case Params.I_TARGET_HOUR:
				case Params.I_TARGET_MINUTE:
					time_zone_g[i].setVisibility(View.VISIBLE);
					break;

				case Params.I_TARGET_AUDIO:
					aud_dir_g[i].setVisibility(View.VISIBLE);
					break;
			}
		}

		colors_img = (ImageView)findViewById(R.id.colors_img);
		set_colors = (Button)findViewById(R.id.set_colors);
		set_colors.setOnClickListener(new set_colors_OnClickListener());

		back_img = (ImageView)findViewById(R.id.back_img);
		back_frm = (FrameLayout)findViewById(R.id.back_frm);
		back_drw = (GradientDrawable)back_frm.getBackground();
		back_drw.mutate();
		set_back = (Button)findViewById(R.id.set_back);
		set_back.setOnClickListener(new set_back_OnClickListener());
		unset_back = (Button)findViewById(R.id.unset_back);
		unset_back.setOnClickListener(new unset_back_OnClickListener());
		back_bmp = null;
		// A saved background is decoded with inDensity 0. scr_conf_work later gives it the screen
		// density and sizes its preview.
		File file = new File(getFilesDir(), "back");
		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = 0;
			opts.inDither = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				back_bmp = BitmapFactory.decodeFile(file.getPath(), opts);
			} catch (Exception e) {}
			if (back_bmp != null) {
				back_img.setImageBitmap(back_bmp);
				back_frm.setVisibility(View.VISIBLE);
				unset_back.setVisibility(View.VISIBLE);
			}
		}

		pos_size = (Button)findViewById(R.id.pos_size);
		pos_size.setOnClickListener(new pos_size_OnClickListener());

		battery = (CheckBox)findViewById(R.id.battery);
		battery.setChecked(params.battery);
		level = (EditText)findViewById(R.id.level);
		// The field is sized to fit three digits before its real value, possibly empty, is filled
		// in.
		level.setText("000");
		level.measure(0, 0);
		level.setWidth(level.getMeasuredWidth());
		level.setText(params.level == 0 ? "" : Integer.toString(params.level));
		level.setOnFocusChangeListener(new level_OnFocusChangeListener());

		// One mutated copy of the line drawable, tinted with the text colour, is shared by all
		// eight separator views.
		LayerDrawable drw1 =
			(LayerDrawable)getResources().getDrawable(R.drawable.line);
		drw1.mutate();
		int color = no_touch_t.getTextColors().getDefaultColor();
		((GradientDrawable)drw1.getDrawable(0)).setColor(color);
		((GradientDrawable)drw1.getDrawable(1)).setColor(color);
		findViewById(R.id.fixed_l_r).setBackgroundDrawable(drw1);
		findViewById(R.id.fixed_l_l).setBackgroundDrawable(drw1);
		findViewById(R.id.target_l_r).setBackgroundDrawable(drw1);
		findViewById(R.id.target_l_l).setBackgroundDrawable(drw1);
		findViewById(R.id.time_zone_l_r).setBackgroundDrawable(drw1);
		findViewById(R.id.time_zone_l_l).setBackgroundDrawable(drw1);
		findViewById(R.id.aud_dir_l_r).setBackgroundDrawable(drw1);
		findViewById(R.id.aud_dir_l_l).setBackgroundDrawable(drw1);

		// The arrow icon is tinted by multiplying with the opaque button text colour and shared by
		// the three buttons that open sub-screens.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more);
		bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(bmp).drawColor(set_colors.getTextColors().getDefaultColor() |
			0xff000000, PorterDuff.Mode.MULTIPLY);
		BitmapDrawable drw2 = new BitmapDrawable(getResources(), bmp);
		set_colors.setCompoundDrawablesWithIntrinsicBounds(null, null, drw2, null);
		set_back.setCompoundDrawablesWithIntrinsicBounds(null, null, drw2, null);
		pos_size.setCompoundDrawablesWithIntrinsicBounds(null, null, drw2, null);

		// unset_back takes set_back's measured width, so the two buttons line up.
		set_back.measure(0, 0);
		unset_back.setWidth(set_back.getMeasuredWidth());

		// Four rows that hold only their index. colors_ViewBinder fills every cell from
		// colors_color.
		colors_data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 4; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("index", i);
			colors_data.add(map);
		}
		colors_adapter = new SimpleAdapter(this, colors_data, R.layout.colors_item,
				new String[] {"index", "index", "index", "index", "index"},
				new int[] {R.id.part, R.id.color, R.id.r, R.id.g, R.id.b});
		colors_adapter.setViewBinder(new colors_ViewBinder());

		surface = (SurfaceView)findViewById(R.id.surface);
		// Integer.MIN_VALUE sentinels: Root.onLayout treats the offset as changed on its first
		// pass, and it centres the pointer.
		root_off_x = Integer.MIN_VALUE;
		pointer = (ImageView)findViewById(R.id.pointer);
		pointer.bringToFront();
		pointer_pos = (FrameLayout.LayoutParams)pointer.getLayoutParams();
		pointer_pos.leftMargin = Integer.MIN_VALUE;

		scr_conf_work();

		// The dismiss listener is created last. Dialogs are only opened from user actions, after
		// onCreate returns.
		dialog_dismiss_listener = new dialog_OnDismissListener();
	}

	private SurfaceView surface;

	@Override
	protected void onDestroy() {
		// Removes a temporary crop file left by a request that never returned.
		if (back_temp != null)
			try {
				back_temp.delete();
			} catch (Exception e) {
			}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends position mode, closes every tracked dialog and validates the
		// level. A valid changed level gets saved; an invalid one only shows a toast.
		if (main.getVisibility() != View.VISIBLE)
			stop_pos_size();
		if (error_dialog != null)
			error_dialog.dismiss();
		if (picker_dialog != null)
			picker_dialog.dismiss();
		if (colors_dialog != null)
			colors_dialog.dismiss();
		if (anonym_dialog != null)
			anonym_dialog.dismiss();
		check_level(true);
		super.onPause();
	}

	/**
	 * Reloads the screen configuration and the geometry stored for it, writing the geometry back
	 * if Params corrected it. Density-dependent bitmaps are rebuilt only when the density changes;
	 * on the first call the old density is 0, so they are always built.
	 */
	private void scr_conf_work() {
		float old_density = scr_conf == null ? 0 : scr_conf.density;
		scr_conf = ScreenConfig.get_scr_conf(this);
		if (Params.get_params_conf(prefs, scr_conf, params)) {
			SharedPreferences.Editor edit = prefs.edit();

			edit.putFloat(scr_conf.qualif + "x", params.x);

			edit.putFloat(scr_conf.qualif + "y", params.y);

			edit.putFloat(scr_conf.qualif + "width", params.width);
			edit.putFloat(scr_conf.qualif + "height", params.height);
			edit.commit();
			change_notify(2);
		}
		if (scr_conf.density != old_density) {
			density_int = Math.round(scr_conf.density);
			// 67 by 44 dp holds two 30 by 40 dp eyes with a 3 dp gap and a 2 dp margin on every
			// side.
			colors_bmp = Bitmap.createBitmap(
					Math.round(67 * scr_conf.density),
					Math.round(44 * scr_conf.density),
					Bitmap.Config.ARGB_8888);
			colors_bmp.setDensity(scr_conf.densityDpi);
			colors_img.setImageBitmap(colors_bmp);
			draw_colors(colors_bmp,
					params.color_back, params.color_rim,
					params.color_sclera, params.color_iris,
					wb_int);
			if (back_bmp != null) {
				back_bmp.setDensity(scr_conf.densityDpi);
				set_back_size();
			}
			back_drw.setStroke(density_int, wb_int < 382 ? 0xFFFFFFFF : 0xFF000000);
			colors_colors_bmp = Bitmap.createBitmap(
					Math.round(67 * scr_conf.density),
					Math.round(44 * scr_conf.density), Bitmap.Config.ARGB_8888);
			colors_colors_bmp.setDensity(scr_conf.densityDpi);
			// Pointer image: bevelled translucent square with a cross-hair in the middle
			int pixels = ((int)(POINTER_SIZE * scr_conf.density)) | 1;
			Bitmap bmp = Bitmap.createBitmap(
					pixels, pixels, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setAntiAlias(false);
			float size_m1 = pixels - 1;
			float size_mh = pixels - 0.5f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			paint.setColor(0x80FFFFFF);
			canvas.drawLine(1, 0.5f, size_m1, 0.5f, paint);
			canvas.drawLine(0.5f, 1, 0.5f, size_m1, paint);
			paint.setColor(0x80000000);
			canvas.drawLine(1, size_mh, size_m1, size_mh, paint);
			canvas.drawLine(size_mh, 1, size_mh, size_m1, paint);
			paint.setColor(0x40FFFFFF);
			canvas.drawPoint(0.5f, 0.5f, paint);
			paint.setColor(0x40000000);
			canvas.drawPoint(size_mh, size_mh, paint);
			paint.setColor(0x40808080);
			canvas.drawPoint(size_mh, 0.5f, paint);
			canvas.drawPoint(0.5f, size_mh, paint);
			paint.setColor(0x40808080);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(1, 1, size_m1, size_m1, paint);
			int cent = pixels >> 1;
			int crsz = Math.round(8 * scr_conf.density);
			// Two clip rectangles, each three pixels thick and centred on the cross-hair lines,
			// are joined into a plus shape. The SRC fill replaces those pixels with translucent
			// white under the black lines drawn next.
			canvas.clipRect(cent - crsz - 1, cent - 1,
					cent + crsz + 2, cent + 2, Region.Op.REPLACE);
			canvas.clipRect(cent - 1, cent - crsz - 1,
					cent + 2, cent + crsz + 2, Region.Op.UNION);
			canvas.drawColor(0x60FFFFFF, PorterDuff.Mode.SRC);
			// The clip is reset to the whole bitmap, so the black cross-hair lines are not
			// clipped.
			canvas.clipRect(0, 0, Float.MAX_VALUE, Float.MAX_VALUE, Region.Op.REPLACE);
			paint.setColor(0xFF000000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			canvas.drawLine(cent - crsz, cent + .5f, cent + crsz + 1, cent + .5f, paint);
			canvas.drawLine(cent + .5f, cent - crsz, cent + .5f, cent + crsz + 1, paint);
			pointer.setImageBitmap(bmp);
			pointer_pos.height = pointer_pos.width = pixels;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the screen-dependent state. A showing colour dialog gets its preview bitmap
		// again, and a showing picker is reopened through the list listener for the same row.
		super.onConfigurationChanged(newConfig);
		scr_conf_work();
		if (colors_dialog != null) {
			colors_colors_img.setImageBitmap(colors_colors_bmp);
			draw_colors(colors_colors_bmp,
					colors_color[0], colors_color[1],
					colors_color[2], colors_color[3],
					db_int);
		}
		if (picker_dialog != null) {
			// The typed texts are saved before reopening and restored afterwards. Restoring them
			// runs the watcher, which also recomputes picker_rgb_inv, so input not yet confirmed
			// survives.
			String r = picker_r.getText().toString();
			String g = picker_g.getText().toString();
			String b = picker_b.getText().toString();
			picker_dialog.dismiss();
			colors_list.getOnItemClickListener().onItemClick(null, null, pick_i_color, 0);
			picker_r.setText(r);
			picker_g.setText(g);
			picker_b.setText(b);
		}
	}

	private class set_colors_OnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The working copy starts from the saved colours each time, so cancelling the dialog
			// discards picker edits.
			colors_color[0] = params.color_back;
			colors_color[1] = params.color_rim;
			colors_color[2] = params.color_sclera;
			colors_color[3] = params.color_iris;
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setTitle(R.string.set_colors);

			LinearLayout root =
				(LinearLayout)View.inflate(Settings.this, R.layout.colors, null);

			colors_colors_img = (ImageView)root.findViewById(R.id.colors_img);
			colors_colors_img.setImageBitmap(colors_colors_bmp);
			if (db_int < 0)
				colors_colors_img.setVisibility(View.INVISIBLE);
			else
				draw_colors(colors_colors_bmp,
						params.color_back, params.color_rim,
						params.color_sclera, params.color_iris,
						db_int);

			colors_list = (ListView)root.findViewById(R.id.list);
			colors_list.setAdapter(colors_adapter);
			colors_list.setScrollingCacheEnabled(false);
			colors_list.setOnItemClickListener(new colors_list_OnClickListener());

			// A spare row is filled with the widest part name and three-digit components to
			// measure fixed column widths. The list is sized to that row, so its columns stay
			// aligned.
			LinearLayout item =
				(LinearLayout)View.inflate(Settings.this, R.layout.colors_item, null);
			TextView text = (TextView)item.findViewById(R.id.part);
			colors_part_w = 0;
			for (int id: colors_id_part) {
				text.setText(id);
				text.measure(0, 0);
				if (text.getMeasuredWidth() > colors_part_w)
					colors_part_w = text.getMeasuredWidth();
			}
			text.setWidth(colors_part_w);
			TextView text2 = (TextView)item.findViewById(R.id.r);
			text2.setText(getString(R.string.r) + ":000");
			text2.measure(0, 0);
			colors_r_w = text2.getMeasuredWidth();
			text2 = (TextView)item.findViewById(R.id.g);
			text2.setText(getString(R.string.g) + ":000");
			text2.measure(0, 0);
			colors_g_w = text2.getMeasuredWidth();
			text2 = (TextView)item.findViewById(R.id.b);
			text2.setText(getString(R.string.b) + ":000");
			text2.measure(0, 0);
			colors_b_w = text2.getMeasuredWidth();
			item.measure(0, 0);
			colors_list.getLayoutParams().width = item.getMeasuredWidth();

			builder.setView(root);
			builder.setPositiveButton(R.string.ok, new colors_ok_OnClickListener());
			builder.setNegativeButton(R.string.can, null);

			colors_dialog = builder.create();
			colors_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			colors_dialog.setOnDismissListener(dialog_dismiss_listener);
			colors_dialog.show();
			// The dialog background brightness is only known once the dialog is shown
			if (db_int < 0) {
				int bg = 0;
				Context context = colors_dialog.getContext();
				TypedValue tv = new TypedValue();
				if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
					bg = context.getResources().getColor(tv.resourceId);
					View view = (View)root.getParent();
					if (view != null) {
						view = (View)view.getParent();
						if (view != null) {
							Drawable dr = view.getBackground();
							if (dr != null && dr instanceof NinePatchDrawable) {
								int width = dr.getIntrinsicWidth();
								int height = dr.getIntrinsicHeight();
								Bitmap bmp = Bitmap.createBitmap(
										width, height, Bitmap.Config.ARGB_8888);
								dr.setBounds(0, 0, width, height);
								dr.draw(new Canvas(bmp));
								bg = bmp.getPixel(width >> 1, height >> 1);
							}
						}
					}
				}
				db_int = Color.red(bg) + Color.green(bg) + Color.blue(bg);
				draw_colors(colors_colors_bmp,
						params.color_back, params.color_rim,
						params.color_sclera, params.color_iris,
						db_int);
				colors_colors_img.setVisibility(View.VISIBLE);
				colors_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fits the background preview within 160 by 80 dp, keeping the aspect ratio and rounding to
	 * the nearest pixel. Example at density 1: 480 by 800 gives (480 * 80 + 400) / 800 = 48 by 80.
	 * The frame adds density_int pixels on each side for its border.
	 */
	private void set_back_size() {
		ViewGroup.LayoutParams lp = back_img.getLayoutParams();
		lp.width = back_bmp.getWidth();
		lp.height = back_bmp.getHeight();
		int max_width = Math.round(160 * scr_conf.density);
		int max_height = Math.round(80 * scr_conf.density);
		if (lp.width * max_height > lp.height * max_width) {
			if (lp.width > max_width) {
				lp.height = (lp.height * max_width +
						(lp.width >> 1)) / lp.width;
				lp.width = max_width;
			}
		} else {
			if (lp.height > max_height) {
				lp.width = (lp.width * max_height +
						(lp.height >> 1)) / lp.height;
				lp.height = max_height;
			}
		}
		ViewGroup.LayoutParams lp2 = back_frm.getLayoutParams();
		lp2.width = lp.width + (density_int << 1);
		lp2.height = lp.height + (density_int << 1);
	}

	@Override
	public void onBackPressed() {
		// In position mode, Back only leaves that mode. Otherwise the screen closes only when the
		// level entry is valid.
		if (main.getVisibility() != View.VISIBLE)
			stop_pos_size();
		else if (!check_level(false))
			super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu exists only in position mode, and shows the item that switches the
		// pointer to the opposite state.
		if (main.getVisibility() == View.VISIBLE)
			return false;
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(pointer_on ?
				R.menu.pointer_off_option_menu : R.menu.pointer_on_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.pointer) {
			// Showing the pointer turns one-finger gestures into two-touch gestures in
			// root_OnTouchListener.
			pointer.setVisibility((pointer_on = !pointer_on) ? View.VISIBLE : View.GONE);
			return true;
		}
		return false;
	}
}
