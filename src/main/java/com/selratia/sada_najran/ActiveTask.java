package com.selratia.sada_najran;

/** Something that reports changes of cache entries; its listener hears each entry's new state. */
public interface ActiveTask
{
	interface StatusListener
	{
		/**
		 * Called with the entry's URL and the state the entry has just moved to.
		 */
		void onStatusChanged(String url, CacheItem.CacheState state);
	}
}
