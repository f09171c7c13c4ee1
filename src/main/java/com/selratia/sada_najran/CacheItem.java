package com.selratia.sada_najran;

/**
 * One entry of the audio cache map, keyed by track URL: its cache state, the path of its cached
 * file, whether the file is complete and kept offline, and the track's saved position.
 */
public class CacheItem
{
	/** The states the cache service and the screens give an entry. */
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	/**
	 * An entry without a file has an empty path, not null.
	 */
	public String filePath = "";
	public int progress;

	/**
	 * A new instance each call, unlike AudioItem.empty(), so callers may change it.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
