/*
 * Collects a PIN in a text field and reports it through the IPinCallback given to the constructor,
 * then asks the hosting activity to dismiss the screen. OK reports code 0 with the entered text,
 * and Cancel reports code 1 with a null PIN.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garletra.fido2.client.fido2_client.R;

public class PinFragment extends BaseFragment {
    private static final String TAG = "LoadingFragment";

    public interface IPinCallback{
        void onResponse(int code, String pin);
    }

    private View root;

    private EditText etPin;
    private Button btnPinOk;
    private Button btnPinCancel;

    /**
     * Set once from the constructor; both buttons call it, so it must not be null when the view is
     * created.
     */
    private final IPinCallback mCallback;

    public PinFragment(IPinCallback callback) {
        mCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.pin_fragment, container, false);
        initView();
        initData();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initView() {
        etPin = (EditText) root.findViewById(R.id.et_pin);
        btnPinOk = (Button) root.findViewById(R.id.btn_pin_ok);
        btnPinOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismissPin, so the receiver gets the PIN while this
                // fragment is still shown; an empty field yields an empty string, not null.
                mCallback.onResponse(0, etPin.getText().toString());
                getFidoActivity().dismissPin();
            }
        });

        btnPinCancel = (Button) root.findViewById(R.id.btn_pin_cancel);
        btnPinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onResponse(1, null);
                getFidoActivity().dismissPin();
            }
        });
    }

    private void initData() {

    }
}
