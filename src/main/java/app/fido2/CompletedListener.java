package app.fido2;

/**
 * 当Fido2Client操作完成时的监听器
 */
public interface CompletedListener {

    /**
     * Fido2Client完成了仅且一次。
     */
    void onCompleted(Object data);
}
