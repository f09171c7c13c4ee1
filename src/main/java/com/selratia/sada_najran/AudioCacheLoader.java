/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the named
 * file with read and registers the map only if reading succeeds. Each kind of failure maps to its
 * own broadcast action.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.sada_najran.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file EXTRA_FILENAME (in the app's files folder) into an AudioCacheMap, registers
 * it with AudioCacheService.registerMap and answers LOADED, FILE_NOT_FOUND or ERROR by a local
 * broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String ACTION_LOADED = "com.selratia.sada_najran.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.selratia.sada_najran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_ERROR = "com.selratia.sada_najran.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;

		try
		{
			AudioCacheService.registerMap(file, read(this, file));
			action = ACTION_LOADED;
		} catch (FileNotFoundException e)
		{
			action = ACTION_FILE_NOT_FOUND;
		} catch (IOException | JSONException | IllegalArgumentException e)
		{
			action = ACTION_ERROR;
		}

		Intent result = new Intent(action);
		// Because of this category, a receiver's IntentFilter must also list CATEGORY_DEFAULT, or
		// the broadcast will not match it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, EXTRA_FILENAME among them, so a receiver can tell which
		// file the answer is for.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The map a cache file holds: a JSON object from URL to {state, filePath, pinned, progress}. */
	static AudioCacheMap read(Context context, String file) throws IOException, JSONException
	{
		// The whole file is buffered in memory, 8192 bytes at a time, before any parsing.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(file);

		try
		{
			byte[] buffer = new byte[8192];
			int n;

			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		} finally
		{
			in.close();
		}

		// UTF-8 matches the encoding that AudioCacheSaver.write uses.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);

		for (Iterator<String> urls = json.keys(); urls.hasNext(); )
		{
			String url = urls.next();
			JSONObject entry = json.getJSONObject(url);
			CacheItem item = new CacheItem();
			// valueOf needs the exact constant name: "QUEUED" loads, while "queued" throws
			// IllegalArgumentException and fails the whole load.
			item.state = CacheState.valueOf(entry.getString("state"));
			item.filePath = entry.getString("filePath");
			item.pinned = entry.getBoolean("pinned");
			item.progress = entry.getInt("progress");
			map.items.put(url, item);
		}

		return map;
	}
}
