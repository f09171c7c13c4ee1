package com.selratia.sada_najran;

import android.os.AsyncTask;

/**
 * The type of every track-info task; a screen holds its running task by it, to cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
