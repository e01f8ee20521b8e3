package ble.task;

/**
 * A callback interface to be called when the task is complete.
 */

public interface TaskCallback {

    /**
     * Called when the task has completed successfully.
     */
    void onSuccess(Object result);

    /**
     * Called when the task encountered an error.
     */
    void onError(int errCode);

    /**
     * Permission granted.
     */
    void onPermissionGranted(String[] permissions);

    /**
     * Permission denied.
     */
    void onPermissionDenied(String[] permissions);
}
