/*
 * Base for background tasks that show a progress dialog while they run and keep their own status
 * and cancel flag. Callers must invoke the onPreExecute(Context) overload themselves before
 * starting; it opens the dialog and marks the task running. Completion or cancellation marks the
 * task finished and closes the dialog, and subclasses supply the work by overriding
 * doInBackground.
 */
package com.garletra.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.util.FidoLogger;

public class CustomAsyncTask extends AsyncTask<Object, Void, Object> {

    /**
     * Log tag name.
     */
    private static final String logTag = CustomAsyncTask.class.getName();

    /**
     * Task status.
     */
    protected Status mStatus;

    /**
     * Activity context.
     */
    protected Context mContext = null;

    /**
     * Progress dialog shown while an async task is running.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The message to be shown on the progress dialog.
     */
    protected String mDialogString = null;

    /**
     * Flag that records whether this task has been interrupted
     */
    protected boolean mIsCancelled = false;

    /**
     * When false, no dialog is created or dismissed, but the status changes still happen.
     */
    protected boolean useProgress = true;

    /**
     * @return The task status.
     */
    public Status status() {
        return mStatus;
    }

    /**
     * Default constructor.
     */
    public CustomAsyncTask() {
    }

    /**
     * Extended onPreExecute method
     * @param aContext
     *      the context of the activity running this task.
     */
    protected void onPreExecute(Context aContext) {
        FidoLogger.info(logTag,"onPreExecute(aContext = " + aContext + ")");

        // A null context skips both the dialog and the switch to RUNNING, and the status stays as
        // it was.
        if (aContext == null) {
            return;
        }

        mContext = aContext;

        if (useProgress) {
            // setCancelable(false) stops the default back handling from closing the dialog, and
            // this override turns a back press into a task cancel instead; onCancelled dismisses
            // the dialog once the background work returns.
            progressDialog = new ProgressDialog(mContext) {
                public void onBackPressed() {
                    FidoLogger.info(logTag, "onBackPressed");
                    mIsCancelled = true;
                    mStatus = Status.FINISHED;
                    CustomAsyncTask.this.cancel(true);
                }
            };
            progressDialog.setCancelable(false);
            if (mDialogString == null) {
                // With no message set, the text comes from a string resource named please_wait,
                // looked up by name in the context's package.
                int resourceId = mContext.getResources().getIdentifier("please_wait", "string", mContext.getPackageName());
                FidoLogger.info(logTag, "get resource string.please_wait from package " + mContext.getPackageName() + ": " + resourceId);
                progressDialog.setMessage(mContext.getString(resourceId));
            } else {
                progressDialog.setMessage(mDialogString);
            }
            progressDialog.show();
        }

        mStatus = Status.RUNNING;
    }

    protected Object doInBackground(Object... objects) {

        FidoLogger.info(logTag, "doInBackground");

        return null;

    }

    protected void onPostExecute(Object object) {
        super.onPostExecute(object);

        FidoLogger.info(logTag, "onPostExecute()");

        mStatus = Status.FINISHED;

        if (useProgress) {
            dismissProgressDialog();
        }

    }

    protected void onCancelled() {
        super.onCancelled();

        FidoLogger.info(logTag, "onCancelled()");

        mStatus = Status.FINISHED;
        mIsCancelled = true;

        if (useProgress) {
            dismissProgressDialog();
        }

    }

    private void dismissProgressDialog() {
        if(progressDialog != null) {
            // An IllegalArgumentException from dismiss is ignored, and the field is cleared either
            // way, so a second call does nothing.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                //Ignore
            }
            progressDialog = null;
        }
    }

    public void executeAsync(Object... params) {
        // From Honeycomb on, the thread-pool executor lets several such tasks run in parallel
        // instead of one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }
}
