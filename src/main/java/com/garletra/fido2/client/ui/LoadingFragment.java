/*
 * Shows a five-dot loading animation in a dialog by lighting one dot at a time. onCreateView binds
 * the five ImageViews and then starts a Handler loop. In that loop UpdateRunnable repaints the
 * dots from the shared counter every 200 ms and posts itself again. The loop has no end of its
 * own: removing the pending post in onDestroyView is the only thing that stops it. So the views
 * must be bound before the first run, and the callback must be removed before the views go away.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garletra.fido2.client.fido2_client.R;

public class LoadingFragment extends DialogFragment {
    private static final String TAG = "LoadingFragment";

    private View root;

    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;
    private ImageView iv4;
    private ImageView iv5;

    private Handler mHandler = null;
    private UpdateRunnable runnable = null;
    /**
     * Step count read by UpdateRunnable; starting at 1 makes the first frame, 200 ms after start,
     * light the second dot.
     */
    private int counter = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView needs root set here, and initData must come after initView because the first
        // frame touches the ImageViews.
        root = inflater.inflate(R.layout.loading_fragment, container);
        initView();
        initData();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the queued runnable breaks the self-rescheduling chain; without it the loop
        // would keep firing after the view is gone.
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }

    }

    private void initView() {
        iv1 = (ImageView) root.findViewById(R.id.loading1);
        iv2 = (ImageView) root.findViewById(R.id.loading2);
        iv3 = (ImageView) root.findViewById(R.id.loading3);
        iv4 = (ImageView) root.findViewById(R.id.loading4);
        iv5 = (ImageView) root.findViewById(R.id.loading5);


    }

    private void initData() {
        // Created with no Looper argument, so it posts to the thread running onCreateView, the
        // main thread, where touching views is allowed.
        mHandler = new Handler();
        runnable = new UpdateRunnable();
        update();
    }

    private void update() {
        mHandler.postDelayed(runnable, 200l);
    }


    // Highlights one of the five dots in turn and reschedules itself.
    private class UpdateRunnable implements Runnable {

        @Override
        public void run() {

            // Maps the counter onto a dot: 1 lights iv2, 2 lights iv3, 3 lights iv4, 4 lights iv5,
            // and 5 gives 0 and lights iv1, so the highlight moves from iv1 towards iv5 and wraps
            // every five frames, one second per cycle.
            int status = counter % 5;
            switch (status) {
                case 0:
                    iv1.setImageResource(R.drawable.loading1);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 1:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading1);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 2:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading1);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 3:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading1);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 4:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading1);
                    break;
                default:
                    break;

            }

            counter++;
            update();
        }
    }
}
