/*
 * Lets the user browse folders of music entries, mark one entry, preview its items through
 * MediaPlayerManager, and store the marked entry as the alarm music. onCreate wires the three
 * buttons and posts a delayed load. The load starts a background thread with its own Looper that
 * binds services, and onServicesBound then builds the list adapter on the UI thread and sets the
 * base path. Browsing state lives in storageService's visible entries, whose index field marks the
 * selected entry, while selectedPosition and positionHistory track the last selection and scroll
 * positions across folder changes. Most methods return early until the adapter exists, because
 * initAdapter creates the list and title views.
 */
package com.ralsania.glimmer.display.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.adapter.BrowseListAdapter;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;
import com.ralsania.glimmer.framework.ringtones.PathHolder;
import com.ralsania.glimmer.framework.data.items.ItemViewHolder;
import com.ralsania.glimmer.framework.listeners.RefreshListener;
import com.ralsania.glimmer.framework.listeners.StartStopListener;

import java.util.ArrayList;

public class musicPickerActivity extends ListActivity implements OnTouchListener, StartStopListener, RefreshListener {

	private TextView titleView;
	private GlimmerManager appModel;
	private String tag = "musicPickerActivity";
	private LinearLayout saveAlarmButton;
	private LinearLayout folderUpButton;
	private LinearLayout playButton;
	private ImageView playButtonImage;

	private BrowseListAdapter adapter;

	private ListView listView;

	private Thread loadingThread = null;
	/**
	 * Written by the loading thread and read by onDestroy on the UI thread; volatile makes the
	 * thread's write visible to onDestroy.
	 */
	private volatile Looper loadingLooper = null;

	/**
	 * -1 means nothing selected; otherwise an index into the visible entries, which is one less
	 * than the ListView position because of the header row.
	 */
	private int selectedPosition = -1;

	/**
	 * Stack of list positions: one is pushed when entering a folder and popped when going back up,
	 * so the list scrolls back near the row the user opened.
	 */
	private ArrayList<Integer> positionHistory;

	/**
	 * Read from the display in initAdapter and used in onListItemClick to turn the 100-unit touch
	 * threshold into pixels.
	 */
	private float scaledDensity = 1.0f;

	private Handler handler = new Handler();
	/**
	 * Posted 300 ms after onCreate; onCreate removes any pending copy first, so only one is queued
	 * from there.
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			LogManager.getInstance().logEntry(tag, "mHandlerLoad ");
			loadMediaInBackground();
		}
	};

	/**
	 * Called on ACTION_UP and acts only if the same view received the ACTION_DOWN, so a press that
	 * began on another button does nothing; resetting pendingClickId to 0 makes one press fire
	 * once.
	 */
	private void handleClick(int viewId) {
		if (pendingClickId != viewId) {
			return;
		}
		pendingClickId = 0;
		switch (viewId) {
		case R.id.saveAlarm:
			// Saving needs a selected position that is still in range and an entry that is still
			// marked (index != 0); otherwise the press is ignored and the picker stays open.
			if (selectedPosition != -1 && selectedPosition < appModel.storageService.getVisibleEntries().size()) {
				PathHolder h = appModel.storageService.getVisibleEntries().get(selectedPosition);
				if (h.index != 0) {
					String trackTitle = h.folder + " " + h.fileName;
					// A title longer than 50 characters is cut to 50 and given "...", so it is at
					// most 53 characters.
					if (trackTitle.length() > 50) {
						trackTitle = trackTitle.substring(0, 50) + "...";
					}
					String tracks = "";
					// Joins at most the first 10 items with ":" and no trailing separator: items
					// a, b, c give "a:b:c", and with 12 items the colon after the tenth is skipped
					// because k < 9 fails at k = 9.
					for (int k = 0; k < 10 && k < h.items.size(); k++) {
						tracks += h.items.get(k);
						if (k < 9 && k < h.items.size() - 1) {
							tracks += ":";
						}
					}

					appModel.setMusic(trackTitle, tracks);
					finish();
					return;
				}
			}
			break;
		case R.id.folderUp:
			navigateUp();
			break;
		case R.id.play:
			togglePlayback();
			break;
		}
	}

	private int pendingClickId = 0;

	/**
	 * Going down pushes pos and leaves backIndex at 0, so the new folder opens at the top; going
	 * up pops the last position and scrolls 3 rows above it so the opened row stays in view, e.g.
	 * 10 becomes 7 and 4 becomes 1. Positions of 3 or less are used unchanged, and an empty
	 * history scrolls to 0.
	 */
	private void updateScrollHistory(int pos, boolean goUpOrBack) {
		if (adapter == null) {
			return;
		}
		if (positionHistory == null) {
			positionHistory = new ArrayList<Integer>();
		}
		int backIndex = 0;
		if (goUpOrBack) {
			if (positionHistory.size() > 0) {
				backIndex = positionHistory.get(positionHistory.size() - 1);
				positionHistory.remove(positionHistory.size() - 1);
			}
		} else {
			positionHistory.add(pos);
		}
		if (backIndex > 3) {
			backIndex -= 3;
		}
		listView.setItemsCanFocus(true);
		listView.setSelection(backIndex);
		listView.setItemsCanFocus(false);
	}

	private ArrayList<String> playlist = null;

	/**
	 * Full opacity makes the play button usable again, since togglePlayback ignores presses below
	 * 1.0; if something is already playing, the new list starts at once.
	 */
	private void setPlaylist(ArrayList<String> list) {
		playButtonImage.setAlpha(1.0f);
		this.playlist = list;
		if (MediaPlayerManager.getInstance().isPlaying()) {
			startPlayback();
		}
	}

	/**
	 * The thread prepares its own Looper so binding callbacks made on it have a message queue.
	 * loop() then keeps the thread alive until onDestroy quits it. loadingThread is assigned
	 * before start(), so the bound/unbound callbacks can lock on it.
	 */
	private void loadMediaInBackground() {
		loadingThread = new Thread("loadingTread") {

			public void run() {
				Looper.prepare();
				loadingLooper = Looper.myLooper();
				appModel.bindServices(musicPickerActivity.this);
				Looper.loop();
			}
		};
		loadingThread.start();
	}

	/**
	 * The adapter, header and footer are built only on the first call; every call ends in onShow.
	 * The adapter is given storageService's visible entries list, which later handlers read back
	 * through the same getter, and onRefresh only calls notifyDataSetChanged.
	 */
	private void initAdapter() {
		if (adapter == null) {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			scaledDensity = dm.scaledDensity;

			appModel.addRefreshListener(this);
			adapter = new BrowseListAdapter(appModel.context, getLayoutInflater(), R.layout.rowbrowselist, appModel.storageService.getVisibleEntries());
			
			View vHeader = getLayoutInflater().inflate(R.layout.rowheader, null);
			titleView = (TextView) vHeader.findViewById(R.id.title);

			@SuppressLint("InflateParams")
			View vFooter = View.inflate(appModel.context, R.layout.rowfooter, null);

			// set custom adapter
			listView = getListView();
			// The header is not selectable and takes list position 0, which is why onListItemClick
			// subtracts 1.
			listView.addHeaderView(vHeader, null, false);
			listView.addFooterView(vFooter, null, false);
			listView.setAdapter(adapter);
		}

		onShow();
	}

	private void checkSelectedFlags() {
		for (int k = 0, l = appModel.storageService.getVisibleEntries().size(); k < l; k++) {
			if (appModel.storageService.getVisibleEntries().get(k).index != 0) {
				return;
			}
		}
	}

	@Override
	public void onListItemClick(ListView lv, View view, int pos, long id) {
		super.onListItemClick(lv, view, pos, id);

		int apos = pos - 1; // adjust for the list header
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		PathHolder h = appModel.storageService.getVisibleEntries().get(apos);
		String filePath = appModel.storageService.getVisibleEntries().get(apos).path;

		// A touch left of 100 * scaledDensity pixels, or any touch on a row whose thumbnail is
		// invisible, toggles selection; other touches on a row with a visible thumbnail open it.
		// With density 2.0 the threshold is 200 px.
		if (holder.touchX < (100 * scaledDensity) || h.thumbVisibility == View.INVISIBLE) {
			// Selecting clears the previous entry's mark so only one entry stays marked, gives
			// this one a fresh id from nextEntryId and loads its items as the playlist;
			// deselecting sets index to 0 and stops playback.
			if (h.index == 0) {
				if (selectedPosition != -1 && selectedPosition < appModel.storageService.getVisibleEntries().size()) {
					appModel.storageService.getVisibleEntries().get(selectedPosition).index = 0;
				}
				h.index = appModel.storageService.nextEntryId();
				setPlaylist(h.items);

			} else {
				h.index = 0;
				stopPlayback();
			}
			adapter.notifyDataSetChanged();
			// Set on both select and deselect; the save button also checks index, so a deselected
			// position saves nothing.
			selectedPosition = apos;

		} else if (appModel.storageService.getVisibleEntries().get(apos).thumbVisibility == View.VISIBLE) {
			// Opening a folder goes through updateTitle, which stops playback and refreshes the
			// entries; the history is popped for "parent" and pushed otherwise.
			appModel.storageService.changeDirectory(filePath);
			updateTitle();
			updateScrollHistory(apos, filePath == "parent" ? true : false);

		}

		checkSelectedFlags();
	}

	/**
	 * Works like tapping a "parent" row: moves to "..", updates the title and pops the scroll
	 * history.
	 */
	private void navigateUp() {
		appModel.storageService.changeDirectory("..");
		updateTitle();
		updateScrollHistory(0, true);
	}

	/**
	 * Dims the play button to 0.5 so togglePlayback ignores it until setPlaylist is called again.
	 */
	private void stopPlayback() {
		if (MediaPlayerManager.getInstance().isPlaying()) {
			MediaPlayerManager.getInstance().stopPlayback();
		}
		playButtonImage.setImageResource(R.drawable.play);
		playButtonImage.setAlpha(0.5f);
	}

	/**
	 * Joins the first 20 playlist items with ";" and splits them again, so playPlaylist gets an
	 * array of up to 20 paths and starts at index 0.
	 */
	private void startPlayback() {
		String joined = "";

		for (int k = 0; k < 20 && k < playlist.size(); k++) {
			if (joined.length() > 0) {
				joined = joined + ";";
			}
			joined = joined + playlist.get(k);
		}
		MediaPlayerManager.getInstance().playPlaylist(joined.split(";"), 0);
	}

	private void togglePlayback() {
		// Alpha below 1.0 means no entry is selected since the last stop.
		if (playButtonImage.getAlpha() < 1.0f) {
			return;
		}
		if (MediaPlayerManager.getInstance().isPlaying()) {
			MediaPlayerManager.getInstance().stopPlayback();
			playButtonImage.setImageResource(R.drawable.play);
		} else {
			startPlayback();
			MediaPlayerManager.getInstance().startPlayback();
			playButtonImage.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * Quitting the looper makes Looper.loop() return, so the loading thread's run ends.
	 */
	public void onDestroy() {
		super.onDestroy();
		LogManager.getInstance().logEntry(tag, "ON DESTROY");
		if (loadingLooper != null) {
			loadingLooper.quit();
		}
		if (appModel != null) {
			if (appModel.storageService != null) {
				appModel.removeRefreshListener(this);
			}
		}
	}

	@Override
	public void onServicesBound() {
		// Called from the loading thread, so the UI work is posted to the UI thread. The adapter
		// is created there before setBasePath fills the items.
		synchronized (loadingThread) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogManager.getInstance().logEntry(tag, "ALL SERVICES BIND DONE");
					initAdapter();
					appModel.storageService.setBasePath("");

				}
			});
		}

	}

	/**
	 * Binding was lost, so the picker closes.
	 */
	@Override
	public void onServicesUnbound() {
		synchronized (loadingThread) {
			LogManager.getInstance().logEntry(tag, "MEDIA PLAYER SERVICE BIND LOST");
			finish();
		}
	}

	/**
	 * Refreshes appModel from the singleton on every call; before the adapter exists nothing else
	 * happens. Called from onResume and at the end of initAdapter.
	 */
	public void onShow() {

		appModel = GlimmerManager.getInstance();
		if (adapter == null) {
			return;
		}
		LogManager.getInstance().logEntry(tag, "ON SHOW");
		updateTitle();
	}

	public void onHide() {
		LogManager.getInstance().logEntry(tag, "ON HIDE");
		// Runs from onPause, so a preview does not keep playing after the picker leaves the
		// screen.
		stopPlayback();
	}

	/**
	 * Each title update also stops playback and refreshes the entries, so any navigation ends a
	 * preview.
	 */
	public void updateTitle() {
		if (adapter == null) {
			return;
		}
		stopPlayback();
		String title = appModel.storageService.getCurrentPath().replace("/", " > ");
		int separatorIndex = 0;
		// drop leading path parts until the title fits
		do {
			// While the title is over 32 characters, the text up to the first separator after
			// index 0 is dropped: " > storage > emulated > 0 > Music > Album" (41 characters)
			// becomes " emulated > 0 > Music > Album" (29). The loop also stops when no separator
			// is left or it lies in the last 4 characters.
			if (title.length() > 32) {
				separatorIndex = title.indexOf(" > ", 1);
				if (separatorIndex == -1 || separatorIndex >= title.length() - 4) {
					break;
				}
				title = title.substring(separatorIndex + 2, title.length());

			} else {
				break;
			}
		} while (true);
		if (title == "") {
			title = ">";
		}
		titleView.setText(title);
		appModel.storageService.refreshEntries(true);
	}

	@Override
	public void onRefresh() {
		if (adapter == null) {
			return;
		}
		adapter.notifyDataSetChanged();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_music_picker);
		LogManager.getInstance().logEntry(tag, "ON CREATE");
		appModel = GlimmerManager.getInstance();

		saveAlarmButton = (LinearLayout) findViewById(R.id.saveAlarm);
		saveAlarmButton.setOnTouchListener(this);

		folderUpButton = (LinearLayout) findViewById(R.id.folderUp);
		folderUpButton.setOnTouchListener(this);

		playButton = (LinearLayout) findViewById(R.id.play);
		playButton.setOnTouchListener(this);

		playButtonImage = (ImageView) findViewById(R.id.play_bt);

		// The play button starts dimmed until an entry is selected.
		stopPlayback();

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(appModel.getMusicLabel());

		handler.removeCallbacks(loadRunnable);
		handler.postDelayed(loadRunnable, 300);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before the list exists, keys get default handling; afterwards Back closes the picker and
		// other keys return false.
		if (adapter == null) {
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	public void onPause() {
		super.onPause();
		LogManager.getInstance().logEntry(tag, "ON PAUSE");
		onHide();

	}

	public void onResume() {
		super.onResume();
		LogManager.getInstance().logEntry(tag, "ON RESUME ");
		onShow();
	}

	@Override
	public boolean onTouch(View v, MotionEvent m) {
		// The buttons use touch instead of click: ACTION_DOWN records the view and highlights it,
		// ACTION_UP runs handleClick and clears the highlight, and every event is consumed.
		switch (m.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pendingClickId = v.getId();
			v.setBackgroundColor(0x33CCFFFC);
			return true;
		case MotionEvent.ACTION_UP:
			handleClick(v.getId());
			v.setBackgroundColor(Color.TRANSPARENT);
			return true;
		default:
			return true;
		}
	}
}
