package com.garletra.android.utils;

/**
 * An activity that CancelProcessor closes when another thread takes over the operation.
 */
public interface IActivityCancelable {
  void onActivityCancelled();
}
