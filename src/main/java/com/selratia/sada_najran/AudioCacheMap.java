package com.selratia.sada_najran;

import com.selratia.sada_najran.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: track URL to CacheItem. Setting a state tells the status
 * listener. The cached files live in the folder getDirectory() names.
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onFileDeleted(String url, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public MapListener mapListener;
	public ActiveTask.StatusListener statusListener;

	// The saver and the loader read and fill it on their own threads.
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/**
	 * The folder of the cached files. On a device java.io.tmpdir is the app's cache folder: the
	 * framework sets it when the app's process starts (ActivityThread.handleBindApplication).
	 */
	public static String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Creates and stores an empty entry for an unknown URL, unlike getItem, so every setter adds
	 * the URL to the map.
	 */
	private CacheItem item(String url)
	{
		CacheItem item = items.get(url);

		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}

		return item;
	}

	/** The entry of a URL, or an empty one that is not in the map. */
	public CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);

		return item != null ? item : CacheItem.empty();
	}

	public CacheState getState(String url)
	{
		return getItem(url).state;
	}

	public void setState(String url, CacheState state)
	{
		// The state is stored before the listener is told, so the listener sees it through
		// getState.
		item(url).state = state;

		if (statusListener != null)
			statusListener.onStatusChanged(url, state);
	}

	/** Whether the URL is in the map at all. */
	public boolean contains(String url)
	{
		return items.containsKey(url);
	}

	/** Whether a download of the URL is under way: queued or downloading. */
	public boolean isTracked(String url)
	{
		// An unknown URL is judged by the state of the empty item.
		CacheState state = getState(url);

		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	public String getPath(String url)
	{
		return getItem(url).filePath;
	}

	public void setPath(String url, String path)
	{
		item(url).filePath = path;
	}

	/** A path in the cache folder for the URL's file: the URL's hash, then its last part. */
	public String newPath(String url)
	{
		// lastIndexOf is -1 for a URL without '/', so the whole URL follows the hash. A trailing
		// '/' leaves nothing after the '_'. A negative hash prints as 8 hex digits, for example -1
		// as ffffffff.
		String name = Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1);

		return new File(getDirectory(), name).getPath();
	}

	/** Keeps a progress figure (a position) with the URL's entry. */
	public void setProgress(String url, int progress)
	{
		item(url).progress = progress;
	}

	/** Marks the URL's file complete, kept offline (CacheItem.pinned), or not. */
	public void setComplete(String url, boolean complete)
	{
		item(url).pinned = complete;
	}

	/** Adds the other map's entries for URLs this map lacks; this map's own entries stay. */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			if (!items.containsKey(entry.getKey()))
				items.put(entry.getKey(), entry.getValue());
		}
	}
}
