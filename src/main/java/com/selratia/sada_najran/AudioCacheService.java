/*
 * Keeps a map from audio URLs to local cache paths and runs the slow work in separate services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records downloads that belong to a cache file other than the current one.
 * Their results come back as local broadcasts, which four inner receivers turn into state changes
 * on the current AudioCacheMap and into this service's public broadcasts. A static registry maps
 * cache-file names to their maps so the helper services can reach them by name. Shared fields
 * track the current file, the save or load in progress, when the map last changed and was last
 * saved, and how many downloads keep the service in the foreground. onCreate must run before
 * anything broadcasts, because it creates broadcastManager and registers the receivers.
 */
package com.selratia.sada_najran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selratia.sada_najran.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements ActiveTask
{
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing.
	 */
	public static final String ACTION_START = "com.selratia.sada_najran.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.selratia.sada_najran.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.selratia.sada_najran.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.selratia.sada_najran.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.selratia.sada_najran.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.selratia.sada_najran.AudioCache.action.DELETE";

	/**
	 * Actions this service broadcasts to its clients through LocalBroadcastManager, each with
	 * CATEGORY_DEFAULT.
	 */
	public static final String ACTION_ITEM_CHANGED = "com.selratia.sada_najran.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_ERROR = "com.selratia.sada_najran.AudioCache.broadcast.ERROR";
	public static final String ACTION_ALREADY_IN_CACHE = "com.selratia.sada_najran.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADED = "com.selratia.sada_najran.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_SS_DOWNLOADING = "com.selratia.sada_najran.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DELETED = "com.selratia.sada_najran.AudioCache.broadcast.DELETED";
	public static final String ACTION_LOADED = "com.selratia.sada_najran.AudioCache.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.selratia.sada_najran.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_SAVED = "com.selratia.sada_najran.AudioCache.broadcast.SAVED";

	/**
	 * Extra keys shared by this service, its clients and the helper services it starts.
	 */
	public static final String EXTRA_STATUS = "com.selratia.sada_najran.extra.STATUS";
	public static final String EXTRA_FILE = "com.selratia.sada_najran.extra.FILE";
	public static final String EXTRA_FILENAME = "com.selratia.sada_najran.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.selratia.sada_najran.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.selratia.sada_najran.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.selratia.sada_najran.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.selratia.sada_najran.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.selratia.sada_najran.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.selratia.sada_najran.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.selratia.sada_najran.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.selratia.sada_najran.extra.MERGE_AND_DELETE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selratia.sada_najran.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.selratia.sada_najran.extra.KEY";
	public static final String EXTRA_PATH = "com.selratia.sada_najran.extra.PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.selratia.sada_najran.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP = "com.selratia.sada_najran.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selratia.sada_najran.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.selratia.sada_najran.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.selratia.sada_najran.extra.TOTAL_BYTES";

	private static final String AUDIO_CHANNEL_ID = "audio_cache";

	/**
	 * CANCEL is sent to FileDownloader; the other five are the replies that FileDownloaderReceiver
	 * listens for.
	 */
	private static final String ACTION_CANCEL = "com.selratia.sada_najran.FileDownloader.action.CANCEL";
	private static final String ACTION_FILE_DOWNLOADED = "com.selratia.sada_najran.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_FILE_DOWNLOADING = "com.selratia.sada_najran.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOAD_PROGRESS = "com.selratia.sada_najran.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_FILE_CANCELLED = "com.selratia.sada_najran.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOAD_FAILED = "com.selratia.sada_najran.FileDownloader.broadcast.ERROR";

	/**
	 * Replies from AudioCacheSaver, handled by AudioCacheSaverReceiver.
	 */
	private static final String ACTION_FILE_SAVED = "com.selratia.sada_najran.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_FILE_SAVE_CANCELLED = "com.selratia.sada_najran.AudioCacheSaver.broadcast.CANCELLED";
	private static final String ACTION_FILE_SAVE_ERROR = "com.selratia.sada_najran.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Replies from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
	 */
	private static final String ACTION_LOAD_COMPLETE = "com.selratia.sada_najran.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.selratia.sada_najran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_LOAD_CANCELLED = "com.selratia.sada_najran.AudioCacheLoader.broadcast.CANCELLED";
	private static final String ACTION_LOAD_ERROR = "com.selratia.sada_najran.AudioCacheLoader.broadcast.ERROR";

	/**
	 * SET_DOWNLOADED is sent to AudioCacheUpdater; the three broadcasts after it are its replies,
	 * handled by AudioCacheUpdaterReceiver.
	 */
	private static final String ACTION_SET_DOWNLOADED_ITEM = "com.selratia.sada_najran.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_ANNOUNCE_DOWNLOADED_COMPLETE = "com.selratia.sada_najran.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_UPDATER_CANCELLED = "com.selratia.sada_najran.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOADED_UPDATE_ERROR = "com.selratia.sada_najran.AudioCacheUpdater.broadcast.ERROR";

 	/**
 	 * Registry shared by all instances and created on first registration; it stays null until
 	 * then, so readers must check for null.
 	 */
 	private static Map<String, AudioCacheMap> maps;

 	/**
 	 * Ignores a null or empty name; a null map removes the entry, which is needed because
 	 * ConcurrentHashMap does not accept null values.
 	 */
 	public static void registerMap(String file, AudioCacheMap map)
 	{
 		if (file != null && file.length() > 0)
 		{
 			if (maps == null)
 				maps = new ConcurrentHashMap<String, AudioCacheMap>();

 			if (maps != null)
 			{
 				if (map != null)
 					maps.put(file, map);
 				else
 					maps.remove(file);
 			}
 		}
 	}

 	/**
 	 * Returns null for a null or empty name, for an unregistered name, or when nothing has been
 	 * registered yet.
 	 */
 	public static AudioCacheMap getMap(String file)
 	{
 		AudioCacheMap map = null;

 		if (file != null && file.length() > 0 && maps != null)
 			map = maps.get(file);

 		return map;
 	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file backing cacheMap; an empty string means none has been chosen.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, the save receivers load this file as soon as the running save ends.
	 */
	private String pendingFile = "";

	/**
	 * lastChangeTime is stamped by the status listener and by completed loads, and lastSaveTime by
	 * a confirmed save; hasChanged compares the two.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * The argument must not be null. The first time a file is chosen, items tracked before that
	 * are merged into the new file's map. On a later switch, the old map is registered and saved
	 * under the old name, and the new file starts without a merge. If cacheMap is null, nothing is
	 * saved and the switch runs without a merge.
	 */
	public final void setCurrentFile(String currentFile)
	{
 		if (currentFile.length() > 0)
 		{
			if(cacheMap != null)
			{
				if (currentFile.equals(this.currentFile))
					return;

				if (this.currentFile == null || this.currentFile.length() <= 0)
				{
					switchFile(currentFile, true);
					return;
				}

				registerMap(this.currentFile, cacheMap);
				saveCache(this.currentFile);
			}

			switchFile(currentFile, false);
		}
	}

	/**
	 * This and the accessors below delegate to cacheMap and fall back to empty, false or "" when
	 * it is null, for example after onDestroy.
	 */
	public final CacheItem getItem(String uri)
	{
		if(cacheMap != null)
			return cacheMap.getItem(uri);

		return CacheItem.empty();
	}

	public final void setState(String uri, CacheState state)
	{
		if(cacheMap != null)
			cacheMap.setState(uri, state);
	}

	public final boolean isTracked(String uri)
	{
		if(cacheMap != null)
			return cacheMap.isTracked(uri);

		return false;
	}

	public final boolean isContained(String uri)
	{
		if(cacheMap != null)
			return cacheMap.contains(uri);

		return false;
	}

	public final String getPath(String uri)
	{
		if(cacheMap != null)
			return cacheMap.getPath(uri);

		return "";
	}

	public final void setProgress(String url, int p)
	{
		if(cacheMap != null)
			cacheMap.setProgress(url, p);
	}

	public final void setComplete(String url, boolean complete)
	{
		if (cacheMap != null)
			cacheMap.setComplete(url, complete);
	}

	/**
	 * Asks AudioCacheLoader to read another cache file with the merge-and-delete flag set. The
	 * result reaches AudioCacheLoaderReceiver, which calls mergeAndDeleteFile. Nothing starts when
	 * the file is already current or was marked not found. The argument must not be null, because
	 * length() is called before the null check.
	 */
	public final void loadAndMerge(String file)
	{
		if (file.length() > 0)
		{
			// пропустить файлы, ранее отмеченные как ненайденные
			boolean notFound = false;

			if (file != null && file.length() > 0)
			{
				// Flags live in the private preferences named by TAG under "notfound_" plus the
				// file name. Nothing here clears a flag, so a marked file is skipped from then on.
				SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);

				if (sp != null)
					notFound = sp.getBoolean("notfound_" + file, false);
			}

			if (!notFound && !file.equals(currentFile))
			{
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(EXTRA_FILENAME, file);
				loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(loader);
			}
		}
	}

	/**
	 * Sets the not-found flag that loadAndMerge checks. apply() writes it to disk asynchronously.
	 */
	private static void markNotFound(Context context, String file)
	{
			if (file != null && file.length() > 0)
			{
				SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);

				if (sp != null)
				{
					SharedPreferences.Editor ed = sp.edit();

					if (ed != null)
					{
						ed.putBoolean("notfound_" + file, true);
						ed.apply();
					}
				}
			}
	}

	/**
	 * Starts a save of the current map only when a status change came after the last confirmed
	 * save.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			long now = System.currentTimeMillis();

			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * With no registered map for the file, a fresh map is created, optionally seeded from the
	 * previous entries, registered, and filled by a loader run. When that load completes for the
	 * current file, the loader receiver calls this again, and the call finds the map registered
	 * here. With a registered map, the map gets this service's listeners and, when merging, the
	 * current entries before it becomes current.
	 */
	private void switchFile(String file, boolean merge)
	{
		AudioCacheMap map = getMap(file);

		if (map == null)
		{
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;

			if (merge && previous != null)
				cacheMap.mergeFrom(previous);
			registerMap(file, cacheMap);
			loadFile(file);
		}else
		{
			map.mapListener = mapListener;
			map.statusListener = statusListener;

			if (merge && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);

			cacheMap = map;
		}

		currentFile = file;
	}

	/**
	 * Example: a change at 2000 ms after a save at 1500 ms gives true; once the saver confirms at
	 * 2500 ms, it gives false until the next change.
	 */
	private boolean hasChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Runs when a merge-and-delete load finishes. The current entries are merged into the map
	 * loaded from the other file, and that map is adopted and registered under the current name.
	 * The source file is then deleted in the background, marked not found, and dropped from the
	 * registry. Returns true only when a map was registered for that file.
	 */
	private boolean mergeAndDeleteFile(String file)
	{
		boolean res = false;

		if (file != null && file.length() > 0 && !file.equals(currentFile))
		{
			AudioCacheMap map = getMap(file);

			if (map != null)
			{
				if (map != null)
				{
					map.mapListener = mapListener;
					map.statusListener = statusListener;

					if (map != cacheMap && cacheMap != null)
						map.mergeFrom(cacheMap);

					cacheMap = map;

					registerMap(currentFile, cacheMap);
				}

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete result is ignored.
				File fl = getFileStreamPath(file);
				String path = fl.getAbsolutePath();

				if (fl.exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
										{
											@Override
											public void onDeleted(boolean deleted)
											{

											}
										}).execute(path);
				}

				// Marked even if the delete fails, so loadAndMerge never retries this file.
				markNotFound(this, file);

				if (file != null && file.length() > 0 && maps != null)
					maps.remove(file);

				res = true;
			}
		}

		return res;
	}

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused for the start-of-download notification and every progress update, so
	 * they all update one notification; setOnlyAlertOnce keeps the updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CHANNEL_ID)
										.setContentTitle(getString(R.string.status_downloading))
										.setCategory(NotificationCompat.CATEGORY_SERVICE)
										.setSmallIcon(android.R.drawable.stat_sys_download)
										.setTicker("")
										.setOnlyAlertOnce(true)
										.setOngoing(true)
										.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private NotificationManager notificationManager;

	/**
	 * Number of downloads that keep the service in the foreground. download raises it, and
	 * onDownloadFinished lowers it.
	 */
	private int activeDownloads;

	/**
	 * Null whenever empty; addPending creates it on demand.
	 */
	private Set<String> pendingUrls;               // downloading files

	/**
	 * Drops the set once it is empty; isPending treats null as empty.
	 */
	private void removePending(String uri)
	{
		if (pendingUrls != null)
		{
			pendingUrls.remove(uri);

			if (pendingUrls.isEmpty())
				pendingUrls = null;
		}
	}

	final boolean isPending(String uri)
	{
		return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
	}

	/**
	 * Finish events can arrive for downloads that were never counted, for example by the isCurrent
	 * check in FileDownloaderReceiver. Clamping keeps the count from going negative: from 1, two
	 * finish events leave 0, not -1. At zero, the map is saved if it changed, and
	 * stopForeground(true) removes the notification.
	 */
	private void onDownloadFinished()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}

	// file name part of a path, after the last '/' or '\'
	private static String fileName(String path)
	{
		if (path == null)
			return "";

		// A backslash is looked for only when there is no '/'. For "a/b\c.mp3", the cut falls
		// after index 1 and leaves "b\c.mp3".
		int slash = path.lastIndexOf('/');

		if (slash < 0)
			slash = path.lastIndexOf('\\');

		if (slash >= 0)
			path = path.substring(slash + 1);

		return path;
	}

	/**
	 * For a download made under a cache file other than the current one, AudioCacheUpdater is
	 * started as a foreground service to record it in that file. The downloader broadcast's
	 * extras, such as the autoplay ones, are copied in first, so they come back in the updater's
	 * reply. Nothing starts unless all three strings are non-empty.
	 */
	private void updateDownloaded(String cacheFile, String url, String path, Intent notifyIntent)
	{
		if (cacheFile != null && !cacheFile.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty())
		{
			Intent intent = new Intent(ACTION_SET_DOWNLOADED_ITEM, null, getApplicationContext(), AudioCacheUpdater.class);

			if (notifyIntent != null)
				intent.putExtras(notifyIntent.getExtras());

			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
			intent.putExtra(EXTRA_KEY, url);
			intent.putExtra(EXTRA_PATH, path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Names of the file being saved and the file being loaded, or "" when idle. They drop
	 * duplicate requests and let the receivers ignore replies for other files.
	 */
	private String savingFile;
	private String loadingFile;

	/**
	 * Saves cacheMap under the given name, which need not be currentFile.
	 */
	private void saveCache(String file)
	{
		if (file != null && file.length() > 0)
		{
			startSaver(file, cacheMap);
		}
	}

	/**
	 * The saver receives only a file name and finds the map through the static registry, so
	 * registration must come before the start. A second request for the file already being saved
	 * is dropped. A request for a different file replaces savingFile, so replies about the earlier
	 * file are then ignored.
	 */
	private void startSaver(String file, AudioCacheMap map)
	{

		if (file != null && file.length() > 0 && map != null)
		{
			if (!file.equals(savingFile))
			{
				Intent saver = new Intent(this, AudioCacheSaver.class);
				registerMap(file, map);
				saver.putExtra(EXTRA_FILENAME, file);
				savingFile = file;
				ContextCompat.startForegroundService(this, saver);
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Returns true when the URL is already in flight, is already cached with its file on disk, or
	 * a download was started. It returns false with no map, an empty URL, or no network.
	 */
	public final boolean download(final String uri, final boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		boolean res = false;
		boolean unfinished = false;

		if (isPending(uri))
			res = true;
		else
		{
			// The service goes foreground before the URL is checked. An already-cached URL, an
			// unavailable network or a null map counts as an active download only until the end
			// of this call, where it is finished again because no finish event follows.
			Notification note = getNotificationBuilder()
										.setContentText("")
										.build();
			activeDownloads++;
			unfinished = true;

			startForeground(R.id.audio_download_notification, note);   // start in foreground
		}


		if (!res)
		{
			if (cacheMap != null && uri != null && uri.length() > 0)
			{
				// overwrite skips this check. A mapped URL whose file is missing falls through and
				// is downloaded again.
				if (!overwrite && cacheMap.contains(uri))           // already in cache?
				{
					String relPath = cacheMap.getPath(uri);

					if (new File(relPath).exists())
					{
						cacheMap.setState(uri, CacheState.READY);       // reset state

						Intent intent = new Intent();
						intent.setAction(ACTION_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, uri);
						intent.putExtra(EXTRA_TO_PATH, relPath);
						broadcastManager.sendBroadcast(intent);

						res = true;
					}
				}

				if(!res)
				{
					// Without a network, res stays false and unfinished stays true, so the count
					// raised above is taken back at the end.
					if (NetworkState.isAvailable())
					{
						cacheMap.setState(uri, CacheState.QUEUED);

						File dir = new File(cacheMap.getDirectory());

						dir.mkdirs();

						// A new path is assigned before the download, so the map knows the target
						// while the state is QUEUED.
						String relPath = cacheMap.newPath(uri);
						cacheMap.setPath(uri, relPath);

						Intent d = new Intent(this, FileDownloader.class);

						d.putExtra(EXTRA_FROM_URI, uri);
						d.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
						d.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						d.putExtra(EXTRA_AUTOPLAY, autoPlay);
						d.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
						d.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

						if (autoPlayIntent != null)
							d.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
						d.putExtra(EXTRA_OVERWRITE, false);

						ArrayList<String> unacceptable = new ArrayList<String>();
						unacceptable.add("text/html");
						d.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
						startService(d);

						// From here the URL counts as in flight until a finish, cancel or error
						// reply settles it, so the count is not taken back at the end.
						addPending(uri);
						unfinished = false;
						res = true;
					}
				}
			}
		}

		// Example: for a URL already on disk, activeDownloads goes from 0 to 1 and the service
		// goes foreground. This call then brings the count back to 0 and leaves the foreground.
		if (unfinished)
			onDownloadFinished();

		return res;
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The outcome comes back as a FileDownloader
	 * CANCELLED broadcast.
	 */
	public final void cancelDownload(String uri)
	{
		if(cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheState state = cacheMap.getState(uri);

			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra(EXTRA_FROM_URI, uri);
				cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true as soon as the URL is in the map with a network available, before any deletion
	 * finishes. The callback then marks the item incomplete and READY and broadcasts DELETED, or
	 * broadcasts an error if the delete failed. When the file is already gone, the item is reset
	 * without a broadcast.
	 */
	public final boolean deleteDownloaded(final String uri)
	{
		boolean res = false;

		if(cacheMap != null && uri != null && uri.length() > 0)
		{
			if (NetworkState.isAvailable())
			{
				if (cacheMap.contains(uri))
				{
					final String path = cacheMap.getPath(uri);

					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
											{
												@Override
												public void onDeleted(boolean deleted)
												{
													if (deleted)
													{
														cacheMap.setComplete(uri, false);
														cacheMap.setState(uri, CacheState.READY);
														broadcastDeleted(uri, path);
													} else
														broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
												}
											});

							deleter.execute(path);
						}else
						{
							cacheMap.setComplete(uri, false);
							cacheMap.setState(uri, CacheState.READY);
						}
					}

					res = true;
				}
			}
		}

		return res;
	}

	/**
	 * Clients bind to get this service itself through ServiceBinder. Returning true from onUnbind
	 * makes Android call onRebind when clients bind again.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	private StatusListener externalListener;

	/**
	 * broadcastManager is created here before any receiver can fire. On Android O and later, the
	 * notification channel must exist before startForeground uses it. Each receiver is registered
	 * once, and the save and load guards are reset.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(AUDIO_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the shared EMPTY placeholder so that state changes go to a map owned by this
		// service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);

		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{

			IntentFilter downloadedFilter = new IntentFilter(ACTION_FILE_DOWNLOADED);
			downloadedFilter.addAction(ACTION_FILE_DOWNLOADING);
			downloadedFilter.addAction(ACTION_DOWNLOAD_PROGRESS);
			downloadedFilter.addAction(ACTION_FILE_CANCELLED);
			downloadedFilter.addAction(ACTION_DOWNLOAD_FAILED);
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_FILE_SAVED);
			filter.addAction(ACTION_FILE_SAVE_CANCELLED);
			filter.addAction(ACTION_FILE_SAVE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
 		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_LOAD_COMPLETE);
			filter.addAction(ACTION_FILE_NOT_FOUND);
			filter.addAction(ACTION_LOAD_CANCELLED);
			filter.addAction(ACTION_LOAD_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter(ACTION_ANNOUNCE_DOWNLOADED_COMPLETE);
			updaterFilter.addAction(ACTION_UPDATER_CANCELLED);
			updaterFilter.addAction(ACTION_DOWNLOADED_UPDATE_ERROR);
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so the save started by saveIfChanged can no longer confirm
	 * back here. startSaver has already registered the map, so the saver can still find it after
	 * cacheMap is cleared below.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// обнулить ссылки
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * Dispatches on the action, which must not be null. Unrecognised actions are ignored, and the
	 * service is not restarted if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if(action.equals(ACTION_START))
		{

		}else
		{
			if(action.equals(ACTION_SAVE_CACHE))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);

				if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
					file = currentFile;

				// Example: with ONLY_IF_CHANGED false, the save always starts; with it true and no
				// change since the last save, nothing starts.
				if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
					saveCache(file);
			}else
			{
				if(action.equals(ACTION_LOAD_CACHE))
				{
					// load map from the cache file
					String file = intent.getStringExtra(EXTRA_FILENAME);

					if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
						file = currentFile;

					// Any file can be loaded, but the loader receiver applies a completed load
					// only when it is for currentFile.
					loadFile(file);
				}else
				{
					if (action.equals(ACTION_SET_ITEM))
					{
					}else
					{
						if (action.equals(ACTION_DOWNLOAD))
						{
							String uri = intent.getStringExtra(EXTRA_FROM_URI);
							boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
							boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							download(uri, overwrite, autoplay, autoplayIntent);
						}else
						{
							if (action.equals(ACTION_DELETE))
							{
								String uri = intent.getStringExtra(EXTRA_FROM_URI);
								deleteDownloaded(uri);
							}
						}
					}
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Set in onCreate; the broadcast helpers must not run before that.
	 */
	LocalBroadcastManager broadcastManager;

	private static final String TAG = "AudioCacheService";

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * A repeated request for the file already loading is dropped. loadingFile is cleared by the
	 * loader receiver when a load of the current file completes, and when a load of the current
	 * file fails, is not found or is cancelled.
	 */
	final void loadFile(String file)
	{
		if(file != null && file.length() > 0)
		{
			if(!file.equals(this.loadingFile))
			{
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(EXTRA_FILENAME, file);
				loadingFile = file;
				startService(loader);

				if(file.equals(pendingFile))
					pendingFile = "";
			}
		}
	}

 	final void broadcastLoaded(String ext)
 	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, ext);
		broadcastManager.sendBroadcast(intent);
 	}

 	final void broadcastCancelled(String ext)
 	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, ext);
		broadcastManager.sendBroadcast(intent);
 	}

 	/**
 	 * The affected file goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE; broadcastError
 	 * below sends an empty file name and no message.
 	 */
 	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

 	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

 	/**
 	 * Sent for every completed download that is the current file's or tracked by the current map,
 	 * and for each success the updater reports.
 	 */
 	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

 	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

 	private void addPending(String uri)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();

		pendingUrls.add(uri);
	}

	/**
	 * A plain download with no overwrite and no autoplay.
	 */
	public final boolean enqueue(String uri)
	{
		return download(uri, false, false, null);
	}

 	/**
 	 * Acts only on replies naming savingFile. Each of the three outcomes clears savingFile and
 	 * loads pendingFile if one is waiting, and only success moves lastSaveTime forward.
 	 */
 	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(ACTION_FILE_SAVED.equals(action))
			{
				String ext = intent.getStringExtra(EXTRA_FILENAME);

				if(ext != null && ext.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();

					Intent nextIntent = new Intent();
					nextIntent.setAction(AudioCacheService.ACTION_SAVED);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra(EXTRA_FILENAME, ext);
					broadcastManager.sendBroadcast(nextIntent);

					savingFile = "";

					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}else
			{
				if(ACTION_FILE_SAVE_CANCELLED.equals(action))
				{
					String ext = intent.getStringExtra(EXTRA_FILENAME);

					if(ext != null && ext.equals(savingFile))
					{
						broadcastCancelled(ext);

						savingFile = "";

						if(pendingFile != null && pendingFile.length() > 0)
						{
							loadFile(pendingFile);
							pendingFile = "";
						}
					}
				}else
				{
					if(ACTION_FILE_SAVE_ERROR.equals(action))
					{
						String ext = intent.getStringExtra(EXTRA_FILENAME);

						if(ext != null && ext.equals(savingFile))
						{
							broadcastError();

							savingFile = "";

							if(pendingFile != null && pendingFile.length() > 0)
							{
								loadFile(pendingFile);
								pendingFile = "";
							}
						}
					}
				}
			}
		}
	}

 	/**
 	 * A merge-and-delete completion is folded in through mergeAndDeleteFile. A plain completion is
 	 * applied only if the file is still current; results for any other file are dropped.
 	 */
 	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_LOAD_COMPLETE.equals(action))
			{
				String ext = intent.getStringExtra(EXTRA_FILENAME);

				if (ext != null && ext.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if (mergeAndDelete)
					{
						if (mergeAndDeleteFile(ext))
						{
							// Stamped so the next saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(ext);
						}
					}else
					{
						if (ext.equals(currentFile))
						{
							switchFile(ext, true);

							if (ext.equals(pendingFile))
								pendingFile = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(ext);
							loadingFile = "";
						}
					}
				}
			} else
			{
				// A missing source for merge-and-delete is marked so loadAndMerge skips it from
				// then on. A missing plain file is reported only if it is the file being loaded.
				if (ACTION_FILE_NOT_FOUND.equals(action))
				{
					String ext = intent.getStringExtra(EXTRA_FILENAME);
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if (mergeAndDelete)
						markNotFound(AudioCacheService.this, ext);
					else
					{
						if (ext != null && ext.equals(loadingFile))
						{
							broadcastError();
							loadingFile = "";
						}
					}
				} else
				{
					if (ACTION_LOAD_CANCELLED.equals(action))
					{
						String ext = intent.getStringExtra(EXTRA_FILENAME);

						if (ext != null && ext.equals(loadingFile))
						{
							broadcastCancelled(ext);
							loadingFile = "";
						}
					} else
					{
						if (ACTION_LOAD_ERROR.equals(action))
						{
							String ext = intent.getStringExtra(EXTRA_FILENAME);

							// Errors while loading a merge-and-delete source are not reported.
							if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
							{
								if (ext != null && ext.equals(loadingFile))
								{
									broadcastError();
									loadingFile = "";
								}
							}
						}
					}
				}
			}
		}
	}

 	/**
 	 * Handles AudioCacheUpdater's replies about downloads recorded in another cache file. On
 	 * success, the autoplay PendingIntent is fired if one came along, and a DOWNLOADED broadcast
 	 * always goes out. Each outcome for an in-flight URL also settles the count.
 	 */
 	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_ANNOUNCE_DOWNLOADED_COMPLETE.equals(action))
			{
				String url = intent.getStringExtra(EXTRA_KEY);

				if (url != null && url.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					if (isPending(url))
					{
						removePending(url);
						broadcastDownloaded(url, path);
						onDownloadFinished();
					} else
						broadcastDownloaded(url, path);
				}
			}else
			{
				if (ACTION_UPDATER_CANCELLED.equals(action))
				{
					String url = intent.getStringExtra(EXTRA_KEY);

					if (url != null && url.length() > 0)
					{
						if (isPending(url))
						{
							removePending(url);
							onDownloadFinished();
						}
					}
				} else
				{
					if (ACTION_DOWNLOADED_UPDATE_ERROR.equals(action))
					{
						String url = intent.getStringExtra(EXTRA_KEY);

						if (url != null && url.length() > 0)
						{
							if (isPending(url))
							{
								removePending(url);
								onDownloadFinished();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * isCurrent means the broadcast names the current cache file. Otherwise it acts only for URLs
	 * the current map already tracks.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			boolean isCurrent = (file != null && file.equals(currentFile));

			if (ACTION_FILE_DOWNLOADING.equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);

				if (url != null && !url.isEmpty() && (isCurrent || cacheMap.isTracked(url)))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setState(url, CacheState.DOWNLOADING);

					// The URL may already be pending from download(). The set ignores duplicates,
					// and this also covers downloads started elsewhere.
					addPending(url);

					Intent nextIntent = new Intent();
					nextIntent.setAction(ACTION_SS_DOWNLOADING);
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra(EXTRA_FROM_URI, url);
					nextIntent.putExtra(EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(nextIntent);
				}
			}

			if (ACTION_FILE_DOWNLOADED.equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);

				if (url != null && url.length() > 0)
				{
					if (isCurrent || cacheMap.isTracked(url))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setComplete(url, true);
						cacheMap.setState(url, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before removePending, which would make isPending false.
						boolean downloadFinished = isCurrent || isPending(url);

						removePending(url);

						broadcastDownloaded(url, path);

						if (downloadFinished)
							onDownloadFinished();
					}

					// A download made under another cache file is also passed to AudioCacheUpdater
					// to be recorded in that file, whether or not the current map tracks the URL.
					if (!isCurrent)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						updateDownloaded(file, url, path, intent);
					}
				}
			}else
			{
				if (ACTION_DOWNLOAD_PROGRESS.equals(action))
				{
					String url = intent.getStringExtra(EXTRA_FROM_URI);

					if (url != null && url.length() > 0)
					{
						if (isCurrent || cacheMap.isTracked(url))
						{
							// Missing extras give 0 for both values. Both are cast to int for
							// setProgress.
							long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
							long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

							String path = intent.getStringExtra(EXTRA_TO_PATH);
							String notificationText = "";

							if (path != null)
								notificationText = fileName(path);

							Notification note = getNotificationBuilder()
														.setContentText(notificationText)
														.setProgress((int) total, (int) progress, false)
														.build();
							notificationManager.notify(R.id.audio_download_notification, note);
						}
					}
				} else
				{
					if (ACTION_FILE_CANCELLED.equals(action))
					{
						String url = intent.getStringExtra(EXTRA_FROM_URI);

						if (url != null && url.length() > 0)
						{
							if (isCurrent || cacheMap.isTracked(url))
							{
								cacheMap.setState(url, CacheState.CANCELLED);

								// The count is lowered only for downloads of the current file or
								// ones still in flight here.
								if (isCurrent || isPending(url))
								{
									removePending(url);
									onDownloadFinished();
								}
							}
						}
					} else
					{
						if (ACTION_DOWNLOAD_FAILED.equals(action))
						{
							String url = intent.getStringExtra(EXTRA_FROM_URI);

							if (url != null && url.length() > 0)
							{
								if (isCurrent || cacheMap.isTracked(url))
								{
									cacheMap.setState(url, CacheState.ERROR);

									String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

									if (error != null && error.length() > 0)
									{
										// Here the downloader's message travels in EXTRA_FILE,
										// unlike broadcastErrorMessage, which uses
										// EXTRA_ERROR_MESSAGE.
										Intent nextIntent = new Intent();
										nextIntent.setAction(ACTION_ERROR);
										nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
										nextIntent.putExtra(EXTRA_FILE, error);
										broadcastManager.sendBroadcast(nextIntent);
									} else
										broadcastError();

									if (isCurrent || isPending(url))
									{
										removePending(url);
										onDownloadFinished();
									}
								}
							}
						}
					}
				}
			}
		}
	}

   /**
    * Turns the map's file-deletion reports into a DELETED broadcast or an error broadcast.
    */
   private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
				   {
					   @Override
					   public void onFileDeleted(String file, String path, boolean deleted)
					   {
						   if(deleted)
							   broadcastDeleted(file, path);
						   else
							   broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
					   }
				   };

	/**
	 * Field initializers run in source order, so mapListener is already set here, while
	 * statusListener below is not yet set and is attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

 	/**
 	 * Every state change stamps lastChangeTime, which drives saveIfChanged. It then broadcasts
 	 * ITEM_CHANGED with the state's name and the URL, and forwards the change to externalListener
 	 * if it is set.
 	 */
 	private ActiveTask.StatusListener statusListener = new ActiveTask.StatusListener()
	{
		@Override
		public void onStatusChanged(String url, CacheState state)
		{

 			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(ACTION_ITEM_CHANGED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, url);
			broadcastManager.sendBroadcast(intent);

			if (externalListener != null)
				externalListener.onStatusChanged(url, state);
		}
	};
}
