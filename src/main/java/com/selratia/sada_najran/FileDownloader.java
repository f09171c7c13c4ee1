/*
 * Downloads files one request at a time on the IntentService worker thread, while onStartCommand
 * runs on the main thread as each intent arrives. The two threads share the synchronized cancelled
 * set. Each request goes through these steps: cancellation check, existing-file check, HTTP
 * request, response code and content type checks, then a buffered copy with a progress broadcast
 * per chunk and a final cancellation check.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI into the file EXTRA_TO_PATH, one request after another, and tells how
 * it goes by local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL for a URL stops its download, queued or running.
 */
public class FileDownloader extends IntentService
{
	/**
	 * CANCEL is the only action read; every other intent is treated as a download request.
	 */
	private static final String ACTION_CANCEL = "com.selratia.sada_najran.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADED = "com.selratia.sada_najran.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOADING = "com.selratia.sada_najran.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_PROGRESS = "com.selratia.sada_najran.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_CANCELLED = "com.selratia.sada_najran.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.selratia.sada_najran.FileDownloader.broadcast.ERROR";

	// URLs cancelled; a CANCEL marks its URL at once and is cleared when its turn in the queue comes.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Marking on arrival, before the queue reaches the CANCEL, lets a download already running
		// see it inside its copy loop.
		if (ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

		// By the time the CANCEL itself is handled, every earlier request for its URL has been
		// handled, so the mark is dropped and later requests for that URL download again.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(url);
			return;
		}

		// For example, with a queue of download u, download u, cancel u, both downloads report
		// CANCELLED, and a download of u sent after that proceeds.
		if (cancelled.contains(url))
		{
			send(ACTION_CANCELLED, intent);
			return;
		}

		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A file already there is kept unless overwriting is asked for.
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
		{
			// Reported as DOWNLOADED without any network access.
			send(ACTION_DOWNLOADED, intent);
			return;
		}

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();

			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);

			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// Only 200 is accepted; any other code, such as 204, ends with an ERROR carrying the
			// code and message.
			int code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
			{
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

			// Only the part before ";" is compared, exactly as written. For example, "audio/mpeg;
			// charset=x" is checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				sendError(intent, "Unacceptable content type " + type);
				return;
			}

			// total is -1 when the server sends no length, and goes into the progress broadcasts
			// as is.
			long total = connection.getContentLengthLong();
			long done = 0;

			send(ACTION_DOWNLOADING, intent);

			InputStream in = connection.getInputStream();
			// With overwrite requested, opening the stream truncates the existing file.
			OutputStream out = new FileOutputStream(file);

			try
			{
				byte[] buffer = new byte[8192];
				int n;

				// Cancellation is checked before each read, so a cancel takes effect within one
				// buffer of up to 8192 bytes.
				while (!cancelled.contains(url) && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;

					Intent progress = broadcast(ACTION_PROGRESS, intent);
					progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
					progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			} finally
			{
				out.close();
				in.close();
			}

			// A cancelled download's partial file is deleted.
			if (cancelled.contains(url))
			{
				file.delete();
				send(ACTION_CANCELLED, intent);
			} else
				send(ACTION_DOWNLOADED, intent);
		} catch (IOException e)
		{
			// Any IOException removes the file at the target path, at whatever stage it failed.
			file.delete();
			sendError(intent, e.toString());
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Every request extra is copied, so receivers can match a reply to its request by URL or path.
	 */
	private Intent broadcast(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(String action, Intent request)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(action, request));
	}

	private void sendError(Intent request, String message)
	{
		Intent intent = broadcast(ACTION_ERROR, request);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
