package com.cymelin.alghayte;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background. The screens hold the running one in a single
 * field, whatever its kind, so that closing the "getting track info" dialog can cancel it; a
 * cancelled task tells its listener nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
