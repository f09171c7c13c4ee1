package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered as AudioCacheService.getMap(EXTRA_FILENAME) into that cache file (in
 * the app's files folder) and answers SAVED or ERROR by a local broadcast that carries the
 * request's extras. It is started as a foreground service, so it shows a notification.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String ACTION_SAVED = "com.selratia.sada_najran.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.selratia.sada_najran.AudioCacheSaver.broadcast.ERROR";

	// the notification channel that AudioCacheService makes
	static final String CHANNEL_ID = "audio_cache";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs once per service instance, so one notification covers all the saves queued
		// to it.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(file);
		// Stays ERROR when no map is registered under the filename, or when the write throws.
		String action = ACTION_ERROR;

		try
		{
			if (map != null)
			{
				write(this, file, map);
				action = ACTION_SAVED;
			}
		} catch (IOException | JSONException e)
		{
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go back with the answer, as the loader does.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Writes the map in the form AudioCacheLoader.read reads. */
	static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException
	{
		// The JSON is built in full before the file is opened, so a JSONException here leaves the
		// old file untouched.
		JSONObject json = new JSONObject();

		for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
		{
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("state", item.state.name());
			value.put("filePath", item.filePath);
			value.put("pinned", item.pinned);
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}

		// MODE_PRIVATE replaces the file's contents instead of appending to them.
		OutputStream out = context.openFileOutput(file, MODE_PRIVATE);

		try
		{
			// Written as UTF-8, the encoding that the loader decodes with.
			out.write(json.toString().getBytes("UTF-8"));
		} finally
		{
			out.close();
		}
	}
}
