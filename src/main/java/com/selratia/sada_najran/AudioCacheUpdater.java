package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.sada_najran.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA_KEY downloaded to EXTRA_PATH in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the file itself) and saves that file; answers
 * SAVED or ERROR by a local broadcast that carries the request's extras. It is started as a
 * foreground service, so it shows a notification.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * The reply actions carry every extra of the request, so a receiver can tell which key and
	 * file the answer is for.
	 */
	private static final String ACTION_SAVED = "com.selratia.sada_najran.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.selratia.sada_najran.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheSaver.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String url = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String action = ACTION_ERROR;

		try
		{
			AudioCacheMap map = AudioCacheService.getMap(file);

			// The service has no map registered for this file, so it is read from disk.
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, file);
				} catch (FileNotFoundException e)
				{
					// No cache file yet: this entry starts a new map, which the write below
					// creates.
					map = new AudioCacheMap(null);
				}
			}

			// All three fields are set before the write, so the saved file never holds a
			// half-marked entry.
			map.setPath(url, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setComplete(url, true);
			map.setState(url, CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, file, map);
			// Reached only after the write returns; any IOException or JSONException leaves ERROR.
			action = ACTION_SAVED;
		} catch (IOException | JSONException e)
		{
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
