package com.selratia.sada_najran;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the cache and the network can be used, asked without a Context: a network interface
 * that is up and not the loopback one counts as a network; the cache needs its folder.
 */
public class NetworkState
{
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// A null list of interfaces counts as no network.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface ni = interfaces.nextElement();

				// Loopback only reaches this device, so alone it does not count.
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e)
		{
		}

		return false;
	}

	/** A download needs a network; the app sets no other rule. */
	public static boolean isDownloadAllowed()
	{
		return isAvailable();
	}

	/** The cache folder is there, or can be made. */
	public static boolean canUseCache()
	{
		File dir = new File(AudioCacheMap.getDirectory());

		// isDirectory comes first, so an existing folder is used as it is. mkdirs returns false
		// when the folder can't be made.
		return dir.isDirectory() || dir.mkdirs();
	}
}
