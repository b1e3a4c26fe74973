package com.motorola.simmanager;

import android.os.AsyncTask;

/**
 * Background task base of the app's workers: the framework's AsyncTask under the name they use.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
