/*
 * Builds a folder-style browser over the device's audio files. loadMediaItems reads every
 * MediaStore audio row into songs, and refreshEntries groups those songs by the path below
 * rootPath + currentRoot + currentPath into folder and file entries held in visibleEntries.
 * initialize must run first, since it creates the lists and registers the media receiver;
 * changeDirectory then moves currentPath, and a following refreshEntries rebuilds the listing and
 * notifies the storage listener. resolveCurrentRoot walks down through levels that hold a single
 * folder, so browsing starts at the first level with a choice.
 */
package com.ralsania.glimmer.framework.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;

import com.ralsania.glimmer.framework.broadcastreciever.MediaReceiver;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.data.items.BulbComparator;
import com.ralsania.glimmer.framework.data.items.BulbItem;
import com.ralsania.glimmer.framework.ringtones.PathHolder;
import com.ralsania.glimmer.framework.listeners.RefreshListener;
import com.ralsania.glimmer.framework.listeners.ValueListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class mainStorageService extends Service {
    /**
     * Filled by loadMediaItems and sorted with BulbComparator; refreshEntries scans all of it on
     * each call.
     */
    public ArrayList<BulbItem> songs;
    public String label = "";
    public String pendingPath = "";
    private Context context;
    /**
     * Prefixed to currentRoot and currentPath to form the full folder path that song folder paths
     * are matched against.
     */
    private String rootPath = "/";
    private String currentRoot = "";
    private String initialRoot = "";
    /**
     * Relative to currentRoot; changeDirectory keeps it either empty or ending in "/".
     */
    private String currentPath = "";
    /**
     * Passed to each BulbItem created and reported to the scan listener when loading ends.
     */
    private int sourceType = 1;
    private RefreshListener storageListener;
    private ValueListener scanListener;
    /**
     * Cleared and refilled by each refreshEntries; getVisibleEntries hands out this same list, so
     * callers see its contents change.
     */
    private ArrayList<PathHolder> visibleEntries;
    private MediaReceiver mediaReceiver;
    private static String mountTag = "mountStorage";

    // register the BroadcastReceiver with the intent values to be matched
    private void registerMediaReceiver(Context context) {
        // The null check stops a second registration of the same receiver; unregisterMediaReceiver
        // resets it so a later initialize can register again.
        if (mediaReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount and scanner broadcasts carry a file: data URI, and a filter with no data
            // scheme only matches intents without data, so without this line none of them would be
            // received.
            intentFilter.addDataScheme("file");
            mediaReceiver = new MediaReceiver();
            context.registerReceiver(mediaReceiver, intentFilter);
        }
    }

    /**
     * Appends to visibleEntries, which the caller clears: folders (thumbVisibility VISIBLE) first
     * with step 1, then songs (INVISIBLE) with step 2 for the first and 3 for the rest. Entries
     * with other thumbVisibility values are not shown.
     */
    private void classifyEntries(ArrayList<PathHolder> entries) {
        int max = entries.size();
        for (int i = 0; i < max; i++) {
            PathHolder pathHolder = entries.get(i);
            if (pathHolder.thumbVisibility == View.VISIBLE) {
                pathHolder.step = 1;
                visibleEntries.add(pathHolder);
            }
        }

        boolean first = true;

        for (int i = 0; i < max; i++) {
            PathHolder pathHolder = entries.get(i);
            if (pathHolder.thumbVisibility == View.INVISIBLE) {
                if (first) {
                    pathHolder.step = 2;// first
                    first = false;
                } else {
                    pathHolder.step = 3; // normal
                }
                visibleEntries.add(pathHolder);
            }
        }
        // E.g. one folder and one song entry: size 2, so that entry's step changes from 2
        // to 4.
        if (visibleEntries.size() > 1) {
            PathHolder pathHolder = visibleEntries.get(visibleEntries.size() - 1);
            if (pathHolder.thumbVisibility == View.INVISIBLE) {
                pathHolder.step = 4; // last
            }
        }
        // Restarts the ids handed out by nextEntryId, so the first id for a new listing is 1.
        nextId = 0;
    }

    // unregister the receiver
    private void unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            // Uses the context saved by initialize, the same one the receiver was registered with.
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Column indexes follow the projection order: 1 artist, 2 album, 3 title, 4 data to path.
     * Null columns keep the BulbItem defaults.
     */
    private void loadMediaItems() {
        if (songs == null) {
            songs = new ArrayList<>();
        }
        songs.clear();
        ContentResolver musicResolver = GlimmerManager.getInstance().context.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA};
        // Rows arrive ordered by file path, then are re-sorted with BulbComparator once all are
        // read.
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Audio.Media.DATA);
        if (null == musicCursor) {
            // With no cursor, songs stays empty and the scan listener is not called.
            return;
        }
        // add songs to list
        while (musicCursor.moveToNext()) {
            if (musicCursor != null) {
                BulbItem song = new BulbItem(this.sourceType);
                if (!musicCursor.isNull(1)) {
                    // Underscores become spaces in artist and title, while album keeps its raw
                    // text.
                    song.artist = musicCursor.getString(1).replace("_", " ");
                }
                if (!musicCursor.isNull(2)) {
                    song.album = musicCursor.getString(2);
                }
                if (!musicCursor.isNull(3)) {
                    song.title = musicCursor.getString(3).replace("_", " ");
                }
                if (!musicCursor.isNull(4)) {
                    song.setPath(musicCursor.getString(4));
                }
                songs.add(song);
            }
        }
        musicCursor.close();
        Collections.sort(songs, new BulbComparator());
        if (scanListener != null) {
            // Called only after the list is complete and sorted, so the listener can read songs
            // straight away.
            scanListener.onValueChanged(this.sourceType);
        }
    }

    /**
     * E.g. if the only entry at initialRoot is the folder "Music", changeDirectory makes
     * currentPath "Music/" and the loop refreshes again; when that level has songs or several
     * folders the loop stops. Each pass also notifies the storage listener.
     */
    private void resolveCurrentRoot() {
        currentPath = "";
        currentRoot = initialRoot;
        do {
            refreshEntries(false);
            if (visibleEntries.size() == 1 && visibleEntries.get(0).thumbVisibility == View.VISIBLE)
                changeDirectory(visibleEntries.get(0).path);
            else
                break;
        } while (true);
        // Folding the descended path into currentRoot makes it the new top level, so ".." cannot
        // climb above it, and currentPath starts empty again.
        currentRoot += currentPath;
        currentPath = "";
    }

    private void notifyListener() {
        if (storageListener != null)
            storageListener.onRefresh();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * basePath becomes both the starting and the reset root. Songs are loaded through
     * GlimmerManager's context, so this works before the context field is set.
     */
    public void initialize(Context context, String basePath) {
        currentRoot = basePath;
        initialRoot = basePath;
        songs = new ArrayList<>();
        visibleEntries = new ArrayList<>();
        loadMediaItems();
        this.context = context;
        registerMediaReceiver(this.context);

    }

    public void setStorageListener(RefreshListener listener) {
        storageListener = listener;
    }

    public void setScanListener(ValueListener listener) {
        scanListener = listener;
    }

    /**
     * Only updates currentPath; refreshEntries must be called afterwards to rebuild the listing.
     */
    public void changeDirectory(String path) {
        String newPath = "";

        if (!path.equals("..")) {
            newPath = (currentPath + path) + "/";
        } else {
            if (currentPath != "") {
                // Searching from the character before the trailing "/" finds the previous
                // separator; e.g. "a/b/" gives offset 1 and becomes "a/", while "a/" gives -1 and
                // becomes empty.
                int offset = currentPath.lastIndexOf("/", currentPath.length() - 2);
                if (offset == -1)
                    newPath = "";
                else
                    newPath = currentPath.substring(0, offset) + "/";
            } else
                return;
        }
        currentPath = newPath;
    }

    public void refreshEntries(boolean mask) {
        // E.g. rootPath "/", currentRoot "x/" and currentPath "y/" give "/x/y/".
        String fullPath = rootPath + currentRoot + currentPath;
        int max = songs.size();
        visibleEntries.clear();
        ArrayList<PathHolder> entries = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        PathHolder entry = new PathHolder();
        for (int i = 0; i < max; i++) {
            BulbItem song = songs.get(i);
            String fileSearchPath = song.folderPath;
            // Only songs whose folder path starts with fullPath belong to this level.
            if (fileSearchPath != "" && fileSearchPath.indexOf(fullPath) == 0) {
                // The remainder after fullPath decides the kind: with no "/" in it the song sits
                // directly here as a file, otherwise its text before the first "/" names the child
                // folder, e.g. "b/c/" gives folder "b".
                fileSearchPath = fileSearchPath.substring(fullPath.length());
                int idx = fileSearchPath.indexOf("/");
                if (idx == -1) {
                    // this is Files
                    entry = new PathHolder();
                    entry.setPath(song.fileName);
                    entry.items.add(song.path);
                    entries.add(entry);
                } else {
                    fileSearchPath = fileSearchPath.substring(0, idx);
                    // paths records folder names already added, so each child folder gets a single
                    // entry no matter how many songs lie below it.
                    if (!paths.contains(fileSearchPath)) {
                        // this is Folders
                        entry = new PathHolder();
                        entry.setPath(fileSearchPath);
                        entry.thumbVisibility = View.VISIBLE;
                        entry.items.add(song.path);
                        entry.songCount = 1;
                        entries.add(entry);
                        paths.add(fileSearchPath);
                    } else {
                        // Searches backwards for the folder's entry. E.g. three songs under "b/"
                        // give one entry with three items and songCount 3.
                        for (int ii = entries.size() - 1; ii >= 0; ii--) {
                            entry = entries.get(ii);
                            if (entry.path.equals(fileSearchPath)) {
                                entry.items.add(song.path);
                                entry.songCount++;
                            }
                        }
                    }
                }
            }
        }

        // Classification fills visibleEntries in display order before the listener is told to
        // refresh.
        classifyEntries(entries);


        notifyListener();
    }

    public ArrayList<PathHolder> getVisibleEntries() {
        return visibleEntries;
    }

    public void removeStorageListener(RefreshListener listener) {
        if (storageListener == listener)
            storageListener = null;
    }

    public void removeScanListener(ValueListener listener) {
        if (scanListener == listener)
            scanListener = null;
    }



    public void setBasePath(String path) {
        // The root is first resolved from initialRoot, so the length check compares path with the
        // resolved root.
        resolveCurrentRoot();
        File f = new File(path);
        if (f.exists() && f.isDirectory()) {
            // A path shorter than the resolved root is ignored; e.g. a resolved root of 12
            // characters keeps its value when path has 8. A path that is not an existing directory
            // is also ignored.
            if (path.length() < currentRoot.length())
                return;
            currentRoot = path;
        }
    }

    private int nextId = 0;
    private int scanCount = 0;
    private int errorCount = 0;
    private boolean isScanning = false;

    public int nextEntryId() {
        // Pre-increment, so ids after each classifyEntries run 1, 2, 3 and so on.
        return ++nextId;
    }

    private final IBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public mainStorageService() {
        binder = new StorageBinder();
    }

    /**
     * Lets a bound client call this service's methods directly, since the binder returns the
     * service instance.
     */
    public class StorageBinder extends Binder {
        public mainStorageService getService() {
            return mainStorageService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unregisters the media receiver when the last client unbinds, using the context given to
        // initialize.
        unregisterMediaReceiver();
        return super.onUnbind(intent);
    }

}
