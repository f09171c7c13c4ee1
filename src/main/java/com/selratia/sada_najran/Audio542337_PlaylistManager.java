/*
 * Runs playlist work on a background IntentService queue. LOAD reads a playlist file and checks
 * its age. EXPAND builds a longer playlist from the current playlist and four string-array
 * resources. SAVE writes the current playlist to a file. Each step records its PlaylistStatus in a
 * field and in shared preferences, so the static getStatus, isLoading, isExpanding and isSaving
 * queries can read progress from any context. Results reach the rest of the app through the static
 * current playlist, direct calls on AudioService, and local broadcasts whose actions begin with
 * the action prefix. A CANCEL intent is acted on in onStartCommand, which marks the loader or
 * expander as cancelled so a load or expand already in progress can see it.
 */
package com.selratia.sada_najran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542337_PlaylistManager extends IntentService
{
	/**
	 * Shared through the static accessors. It is replaced after a successful load or expand, and
	 * it is the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value written by setStatus. broadcastError and the not-loaded broadcast copy
	 * its name, so it must be set before those calls.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written by the worker thread that runs onHandleIntent and read or cancelled from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so every later LOAD or
	 * EXPAND handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, which runs before any intent is handled. Broadcasts go only to
	 * receivers registered within this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio542337_PlaylistManager()
	{
		// The name labels the worker thread that IntentService creates. Status stays UNKNOWN until
		// the first intent is handled.
		super( "Audio542337_PlaylistManager" );
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist,
	 * so a file of any age is accepted.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent serviceIntent = new Intent( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.LOAD", null, context, com.selratia.sada_najran.Audio542337_PlaylistManager.class );
		serviceIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename );
		serviceIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return ( serviceIntent );
	}

	/**
	 * Returns the parsed playlist only when the loader neither failed nor was cancelled and the
	 * file is young enough. Otherwise it returns null and leaves the reason in the status: STALE,
	 * ERROR_LOADING or NOT_FOUND, or LOADING for a cancel, which the caller then replaces.
	 */
	private com.selratia.sada_najran.Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
	{
		com.selratia.sada_najran.Playlist playlist = null;

		// load playlist file
		this.storage = new com.selratia.sada_najran.Playlist.PlaylistLoader();

		if ( this.storage != null )
		{
			try
			{
				// The time is taken before loading, so the age is measured against the moment the
				// request started, not when reading ended.
				final long now = System.currentTimeMillis();

				this.storage.load( this, filename );

				if ( !( this.storage.isCancelled() || this.storage.hasFailed() ) )
				{
					// A negative age means a timestamp in the future and also counts as stale.
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// gives STALE and no playlist. A limit of 0 skips the check.
					final long dataAgeMilliSecs = now - this.storage.timestamp;

					// check the age of the playlist
					if ( ( maxAgeMilliSecs > 0 ) && ( ( dataAgeMilliSecs < 0 ) || ( dataAgeMilliSecs > maxAgeMilliSecs ) ) )
					{
						// the playlist is too old
						this.setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// parse the playlist
						playlist = this.storage.getPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
						// AudioService is told here, ahead of the cancellation check and the
						// broadcast in onHandleIntent.
						com.selratia.sada_najran.AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( this.storage.hasFailed() )
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( final FileNotFoundException evt )
			{
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException evt )
			{
				evt.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return ( playlist );
	}

	/**
	 * Reads the status persisted by setStatus rather than an instance field, so it works from any
	 * context even while the service is stopped. It returns UNKNOWN if nothing was stored, and
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences( "com.selratia.sada_najran.Audio542337.PlaylistManager", 0 );

		if ( ( settings != null ) && settings.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return ( status );
	}

	/**
	 * Matches the start of every action and broadcast string used in this class.
	 */
	public static String getActionPrefix()
	{
		return ( "com.selratia.sada_najran.Audio542337.PlaylistManager." );
	}

	static void setCurrentPlaylist( final com.selratia.sada_najran.Playlist playlist )
	{
		Audio542337_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast when there is no playlist or no filename.
	 * Otherwise it writes through a new loader wrapping the playlist and announces PLAYLIST_SAVED
	 * with the filename.
	 */
	private void savePlaylist( final com.selratia.sada_najran.Playlist playlist, final String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( filename, null );
		}
		else
		{
			this.setStatus( PlaylistStatus.SAVING );

			// save the updated playlist
			this.storage = new com.selratia.sada_najran.Playlist.PlaylistLoader( playlist );

			if ( this.storage != null )
			{
				try
				{
					this.storage.save( this, filename );
					this.setStatus( PlaylistStatus.SAVED );
					{
						final Intent intent = new Intent();
						intent.setAction( "com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_SAVED" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename );
						this.broadcaster.sendBroadcast( intent );
					}
				}
				catch ( final IOException evt )
				{
					evt.printStackTrace();
					this.setStatus( PlaylistStatus.ERROR_SAVING );
					this.broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;

		// update the saved status
		final SharedPreferences settings = this.getSharedPreferences( "com.selratia.sada_najran.Audio542337.PlaylistManager", 0 );

		if ( settings != null )
		{
			final SharedPreferences.Editor prefsEditor = settings.edit();

			if ( prefsEditor != null )
			{
				prefsEditor.putString( "STATUS", status.name() );
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Either identifier may be null and is then left out of the intent. The status extra comes
	 * from the field, so callers set the error status first.
	 */
	private void broadcastError( final String filename, final String playlistIdent )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name() );

		if ( filename != null )
		{
			intent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistIdent != null )
		{
			intent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlistIdent );
		}

		this.broadcaster.sendBroadcast( intent );
	}

	static com.selratia.sada_najran.Playlist getCurrentPlaylist()
	{
		return ( Audio542337_PlaylistManager.currentPlaylist );
	}

	static boolean isExpanding( final ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );

		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSaving( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );

		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader used by a SAVING step is left alone, so a save in progress is not marked
		// cancelled. A pending or running load or expand is marked cancelled.
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.storage != null ) && ( this.storage.isPending() || this.storage.isRunning() ) )
		{
			this.storage.state = com.selratia.sada_najran.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( ( this.expander != null ) && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.LOAD".equals( action ) )
			{
				// Status becomes LOADING before the filename is checked, so getStatus reports
				// progress from the start.
				this.setStatus( PlaylistStatus.LOADING );

				// parse the input parameters
				final String filename = intent.getStringExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME" );
				// A missing extra defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day).
				// Intents from createLoadIntent carry 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra( "com.selratia.sada_najran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				if ( ( filename == null ) || "".equals( filename ) )
				{
					// bad or missing filename
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
				else
				{
					// try to load the playlist
					final Playlist playlist = this.loadPlaylist( filename, maxAgeMilliSecs );

					// Cancellation takes priority over a result: even a playlist returned by
					// loadPlaylist is dropped here if a CANCEL arrived. The expander left from an
					// earlier EXPAND is checked too.
					if ( this.cancelled || ( ( this.storage != null ) && this.storage.isCancelled() ) || ( ( this.expander != null ) && this.expander.isCancelled() ) )
					{
						// the load has been cancelled
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							// launch an intent to notify any Activities
							final Intent completedIntent = new Intent();
							completedIntent.setAction( "com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the new one.
							Audio542337_PlaylistManager.currentPlaylist = playlist;
							completedIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename );
							completedIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							this.broadcaster.sendBroadcast( completedIntent );
						}
					}
					else
					{
						// the playlist file is missing, stale or couldn't be read
						final Intent completedIntent = new Intent();
						completedIntent.setAction( "com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						completedIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.STATUS", this.status.name() );
						completedIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME", filename );
						this.broadcaster.sendBroadcast( completedIntent );
					}
				}
			}
			else if ( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.EXPAND".equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING );

				// EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
				// Without one it ends in ERROR_EXPANDING with no identifiers in the broadcast.
				final com.selratia.sada_najran.Playlist sourcePlaylist = Audio542337_PlaylistManager.currentPlaylist;

				if ( sourcePlaylist != null )
				{
					final String sourcePlaylistIdent = sourcePlaylist.id;

					// parse the input parameters
					final int filesResourceId = intent.getIntExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResourceId = intent.getIntExtra( "com.selratia.sada_najran.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResourceId = intent.getIntExtra( "com.selratia.sada_najran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResourceId = intent.getIntExtra( "com.selratia.sada_najran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					// check if the expanded playlist should be saved afterwards
					final String filename = intent.getStringExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME" );
					// A null filename passes the empty-string test, so a null filename with the
					// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.selratia.sada_najran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					com.selratia.sada_najran.Playlist playlist = null;

					if ( this.cancelled )
					{
						// the user cancelled the work
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, sourcePlaylist.id );
					}
					else if ( sourcePlaylist != null )
					{
						// get the string arrays from our resources
						final Resources resources = this.getResources();

						if ( resources != null )
						{
							// do the work
							this.expander = new com.selratia.sada_najran.Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );

							if ( this.expander != null )
							{
								final String[] files = resources.getStringArray( filesResourceId );
								final String[] titles = resources.getStringArray( titlesResourceId );
								final String[] descriptions = resources.getStringArray( descriptionsResourceId );
								final String[] trackTypes = resources.getStringArray( trackTypesResourceId );
								// Path, artwork, description and category are copied from the
								// source before expand, so the built playlist keeps them. The id
								// and title go through the constructor.
								this.expander.basePath = sourcePlaylist.basePath;
								this.expander.artworkPath = sourcePlaylist.artworkPath;
								this.expander.description = sourcePlaylist.description;
								this.expander.category = sourcePlaylist.category;
								playlist = this.expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Also catches a cancel that arrived while expand was running, after the
					// earlier check of the cancelled field had passed.
					if ( ( this.expander != null ) && this.expander.isCancelled() )
					{
						// the user cancelled the expander
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, sourcePlaylistIdent );
					}
					else if ( playlist != null )
					{
						// AudioService gets the playlist first. Then currentPlaylist is replaced
						// and PLAYLIST_EXPANDED is sent, and only then is the optional save done,
						// so SAVING and SAVED follow EXPANDED in the status.
						this.setStatus( PlaylistStatus.EXPANDED );
						// Notifies AudioService with the expanded playlist.
						AudioService.onPlaylistExpanded( playlist );

						if ( playlist != null )
						{
							// launch an intent to notify any Activities
							final Intent completedIntent = new Intent();
							completedIntent.setAction( "com.selratia.sada_najran.Audio542337.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Audio542337_PlaylistManager.currentPlaylist = playlist;
							completedIntent.putExtra( "com.selratia.sada_najran.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							this.broadcaster.sendBroadcast( completedIntent );
						}

						// save the expanded playlist, if requested
						if ( saveAfterExpanding )
						{
							this.savePlaylist( playlist, filename );
						}
					}
					else
					{
						// the playlist could not be expanded
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, sourcePlaylistIdent );
					}
				}
				else
				{
					// there is no source playlist to expand
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Makes isSaving true before the filename is read. savePlaylist then sets SAVING
				// again or ERROR_SAVING.
				this.setStatus( PlaylistStatus.SAVING );

				// parse the input parameters
				final String filename = intent.getStringExtra( "com.selratia.sada_najran.PlaylistManager.extra.FILENAME" );

				// save the playlist
				this.savePlaylist( Audio542337_PlaylistManager.currentPlaylist, filename );
			}
			else if ( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// NB	nothing to do here, cancelling is
				//		handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// check the command being used to start the service
		if ( intent != null )
		{
			// onStartCommand runs on the main thread before IntentService queues the intent, so a
			// CANCEL takes effect while a LOAD or EXPAND is still running on the worker. The
			// CANCEL intent itself is still queued and does nothing in onHandleIntent.
			if ( "com.selratia.sada_najran.Audio542337.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
			{
				// run a cancel command
				this.cancelled = true;
				if ( this.storage != null )
				{
					// The loader is cancelled by setting its state field directly, while the
					// expander has its own cancel method.
					this.storage.state = com.selratia.sada_najran.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null )
				{
					this.expander.cancel();
				}

				// stop the service
				this.stopSelf();
			}
		}

		return ( super.onStartCommand( intent, flags, startId ) );
	}
}
