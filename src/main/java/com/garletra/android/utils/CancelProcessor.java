/*
 * Tracks one cancelable process in a static record guarded by a lock: the owning thread id, a
 * token id and the activity that thread started. Whichever thread last called cancelProcess or
 * initializeRecord becomes the owner, and isCanceled reports true for every other thread id.
 */
package com.garletra.android.utils;

import android.app.Activity;

import app.util.FidoLogger;

public class CancelProcessor {

  protected static final String TAG = CancelProcessor.class.getSimpleName();

  protected static final Object mLock = new Object();
  protected static volatile ProcessRecord mProcessRecord = new ProcessRecord();

  public static class ProcessRecord {
    public int processThreadID = -1;
    public String processingTokenID = null;
    public IActivityCancelable startedActivity = null;

    public ProcessRecord() {
    }
  }

  public static boolean isCanceled(int requestedThreadID) {
    boolean rc;

    synchronized (mLock) {
      // Example: thread 100 runs initializeRecord and becomes the owner; thread 200 then calls
      // cancelProcess, so isCanceled(100) returns true and isCanceled(200) false.
      rc = (mProcessRecord.processThreadID != requestedThreadID);
    }

    FidoLogger.info(TAG, "isCanceled for thread " + requestedThreadID + " returned " + rc);

    return(rc);
  }

  public static void cancelProcess() {
    synchronized (mLock) {
      FidoLogger.info(TAG, "cancelProcess() called for Thread " + mProcessRecord.processThreadID + " switch to thread " + android.os.Process.myTid());

      if(mProcessRecord.startedActivity != null) {
        mProcessRecord.startedActivity.onActivityCancelled();
        mProcessRecord.startedActivity = null;
      }
      mProcessRecord.processThreadID = android.os.Process.myTid();
    }
  }

  public static void setStartedActivity(IActivityCancelable activityToCancel) {
    // The argument must also be an Activity, or the cast used for logging throws
    // ClassCastException.
    FidoLogger.info(TAG, "setActivity is called for " + ((Activity)activityToCancel).getLocalClassName());

    synchronized (mLock) {
      if(mProcessRecord != null) {
        mProcessRecord.startedActivity = activityToCancel;
      } else {
        mProcessRecord = new ProcessRecord();
        mProcessRecord.startedActivity = activityToCancel;
      }
    }
  }

  public static void removeStartedActivity(Activity activityToCancel) {
    FidoLogger.info(TAG, "removeStartedActivity is called for " + activityToCancel.getLocalClassName());

    synchronized (mLock) {
      // The record is cleared only when the given activity is the registered one, so an older
      // activity finishing cannot drop a newer registration.
      if((mProcessRecord != null) && (mProcessRecord.startedActivity != null) && mProcessRecord.startedActivity.equals(activityToCancel)) {
        mProcessRecord.startedActivity = null;
      }
    }
  }

  public static void initializeRecord() {
    FidoLogger.info(TAG, "initializeRecord(" + android.os.Process.myTid() + ") called");

    cancelProcess();

    synchronized (mLock) {
      mProcessRecord.processingTokenID = null;
      mProcessRecord.startedActivity = null;
    }
  }
}
