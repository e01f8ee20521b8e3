/*
 * Details screen for one authenticator, chosen by the TOKENID intent extra. onStart resolves the
 * adapter, sets the enable switch from its Enabled state and calls refreshUI, which fills the
 * icon, title, text and up to two action buttons from getUI. ButtonStateTask decides button
 * availability off the UI thread by combining the Enabled and Setup states with the per-button
 * flags that setupButton records. A button tap runs its action through ActionTask, optionally
 * after a confirmation dialog, and the screen is refreshed afterwards.
 */
package com.garletra.android.framework.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.CustomAsyncTask;
import app.util.FidoLogger;
import com.noknok.mfac.service.resources.R;

/**
 * Authentication method management screen.
 */
public class TmManageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = TmManageActivity.class.getSimpleName();
	private IAuthenticatorUIAdapter token;
	private Button m_btnFirstButton;
	private Button m_btnSecondButton;
	private Switch m_EnableSwitch;
	private Typeface typeface_roboto;
	/**
	 * Action of the last tapped button, shared by the dialogs and ActionTask and saved across
	 * re-creation.
	 */
	String actionParam;
	/**
	 * Confirmation text of the last tapped button; null means its action runs without a dialog.
	 */
	String confirmText;
	public static final String REMOVE_PIN_DIALOG = "isRemovePinDialogShow";
	private boolean removePinDialogShown ;
	/**
	 * Per-button enabled flags from the UI description, true by default; ButtonStateTask combines
	 * them with the state check.
	 */
	private boolean m_firstUiEnabled = true;
	private boolean m_secondUiEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FidoLogger.debug(TAG,
				"onCreate");
		setContentView(R.layout.tm_view15);
		m_btnFirstButton = (Button) findViewById(R.id.btn_first);
		m_btnSecondButton = (Button) findViewById(R.id.btn_second);
		m_EnableSwitch = (Switch) findViewById(R.id.togglebutton);
		
		// Restores actionParam and confirmText before recreating the dialog, since its message and
		// its yes action read those fields.
		if(savedInstanceState != null){
			boolean dialogShown = savedInstanceState.getBoolean(REMOVE_PIN_DIALOG);
			actionParam = savedInstanceState.getString("actionParam");
			confirmText = savedInstanceState.getString("confText");
			if(dialogShown)
				createRemovePinDialogUI();
		}

	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onStart reads TOKENID from the newest intent
        // rather than from the one that first launched the activity.
        setIntent(intent);
    }

	public void onStart() {
		super.onStart();
		// Resolved on every start; a null result leaves the switch disabled and makes refreshUI
		// return early.
		token = IAuthenticatorUIAdapter.Adapters.getAuthenticator(getIntent().getStringExtra("TOKENID"),
				this);

		m_btnFirstButton.setOnClickListener(this);
		m_btnSecondButton.setOnClickListener(this);

		// set initial state of switch
		m_EnableSwitch.setChecked(token != null && isEnabled());
		// The checked state is set before the listener is attached, so this initial setChecked
		// does not send a SetState. A null token keeps the switch unchecked and disabled.
		m_EnableSwitch.setEnabled(token != null);
		
		m_EnableSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes Enabled as "yes" or "no" from the switch. The finally reruns
						// ButtonStateTask even when SetState fails, so the buttons follow the
						// state the authenticator reports.
						try {
							boolean enabled = m_EnableSwitch.isChecked();
							SetStateIn setState = new SetStateIn();
							setState.State.Key = AuthenticatorApi.StateEnum.Enabled;
							setState.State.Value = enabled ? "yes" : "no";

							token.SetState(setState);

						} catch (TmException e) {
							FidoLogger.errorWithCause(TAG, e.getMessage(), e);
						} finally {
							new ButtonStateTask().execute();
						}
					}
				});

		refreshUI();
	}

	private void refreshUI() {
		if (token == null) {
			FidoLogger.warn(TAG, "mToken is null");
			return;
		}

		try {
			// Both buttons start hidden and greyed. setupButton shows only the ones the UI
			// description lists, and ButtonStateTask sets their final colors.
			m_btnFirstButton.setVisibility(View.GONE);
			m_btnSecondButton.setVisibility(View.GONE);

			m_btnFirstButton.setTextColor(Color.LTGRAY);
			m_btnFirstButton
					.setBackgroundResource(R.drawable.button_disabled);

			m_btnSecondButton.setTextColor(Color.LTGRAY);
			m_btnSecondButton
					.setBackgroundResource(R.drawable.button_disabled);

			GetUIOut ui = token.getUI();

			// Decode the Base64 encoded string
			if (ui.Icon != null) {

				// Keeps only the text after the first comma, so a prefix such as
				// "data:image/png;base64," is dropped. With no comma, indexOf gives -1 and the
				// whole string is decoded.
				String iconBase64 = ui.Icon.substring(ui.Icon.indexOf(",") + 1);
				byte[] iconBytes = Base64.decode(iconBase64, Base64.DEFAULT);
				Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0,
						iconBytes.length);
				((ImageView) findViewById(R.id.tmIcon)).setImageBitmap(iconBitmap);
			}

			((TextView) findViewById(R.id.tmShort_Text))
					.setText(ui.Text == null ? "No description provided!"
							: ui.Text);

			TextView textView = (TextView) findViewById(R.id.headerTitle);
			typeface_roboto = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Bold.ttf");

			textView.setTypeface(typeface_roboto);

			textView.setText(ui.Title == null ? "No title provided!" : ui.Title);

			// A single button goes into the second slot and the first stays hidden. With two or
			// more, the first two fill both slots and any others are ignored.
			if (!ui.Button.isEmpty()) {

				if (ui.Button.size() == 1) {
					setupButton(m_btnSecondButton, ui.Button.get(0));
				} else {
					setupButton(m_btnFirstButton, ui.Button.get(0));
					setupButton(m_btnSecondButton, ui.Button.get(1));
				}

				// Availability needs state queries, so it is worked out in the background, and
				// only when at least one button is shown.
				new ButtonStateTask().execute();
			}
		} catch (TmException e) {

			((ImageView) findViewById(R.id.tmIcon))
					.setImageDrawable(token.icon());

			TextView textView = (TextView) findViewById(R.id.headerTitle);
			typeface_roboto = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Bold.ttf");

			textView.setTypeface(typeface_roboto);
			textView.setText("Authenticator Failure");

			((TextView) findViewById(R.id.tmShort_Text))
					.setText("This authentication method is not working correctly. Make sure it is up to date.");

			// The listener is removed first so that forcing the switch off does not call SetState
			// on an authenticator whose UI failed.
			m_EnableSwitch.setOnCheckedChangeListener(null);
			m_EnableSwitch.setChecked(false);
			m_EnableSwitch.setEnabled(false);

			FidoLogger.warnWithCause(TAG, "", e);
		}
	}

	/**
	 * Shows a button and binds it to one entry of the UI description. The plain tag holds the
	 * action and the key_confirm_text tag holds the optional confirmation text.
	 */
	private void setupButton(Button btn, GetUIOut.Button uiButton) {

		btn.setVisibility(View.VISIBLE);

		// Only disables; this method never re-enables a button. The flag recorded below also keeps
		// ButtonStateTask from enabling it.
		if (uiButton.Enabled == false)
			btn.setEnabled(false);

		if (btn == m_btnFirstButton)
			m_firstUiEnabled = uiButton.Enabled;
		else
			m_secondUiEnabled = uiButton.Enabled;

		if (uiButton.ConfirmText != null)
			btn.setTag(R.string.key_confirm_text, uiButton.ConfirmText);

		btn.setText(uiButton.Name);
		btn.setTag(uiButton.Action);

		typeface_roboto = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Black.ttf");

		btn.setTypeface(typeface_roboto);
	}

	@Override
	public void onClick(View v) {

		// Both branches load the tapped button's action and confirmation text into the fields;
		// with no confirmation text, the action runs at once.
		int viewId = v.getId();

		if (viewId == R.id.btn_first) {

			FidoLogger.info(TAG, ":: onclick : Improve button ");

			// Reference for confirm text
			actionParam = (String) m_btnFirstButton.getTag();
			confirmText = (String) m_btnFirstButton
					.getTag(R.string.key_confirm_text);

			if (confirmText == null)
				new ActionTask().execute(actionParam);

			else {

				// This dialog is built inline and does not set removePinDialogShown, so onCreate
				// does not show it again after re-creation.
				CustomAlertDialogTextView tvDialog = new CustomAlertDialogTextView(
						this);
				tvDialog.setText(confirmText);

				new AlertDialog.Builder(this)
						.setView(tvDialog)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										FidoLogger.info(TAG, "yes button clicked.");
										new ActionTask().execute(actionParam);
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										FidoLogger.info(TAG, "No button clicked.");
									}
								}).show();
			}

		} else if (viewId == R.id.btn_second) {

			FidoLogger.info(TAG, ":: onclick : Improve button ");

			// Reference for Confirm text
			actionParam = (String) m_btnSecondButton.getTag();
			confirmText = (String) m_btnSecondButton
					.getTag(R.string.key_confirm_text);

			if (confirmText == null)
				new ActionTask().execute(actionParam);

			else {
				// The second button goes through createRemovePinDialogUI, whose shown flag is
				// saved with the instance state.
				createRemovePinDialogUI();
			}
		}
	}
	
	/**
	 * Shows the confirmation for the stored confirmText. The flag is set before show and cleared
	 * on yes, no and cancel; yes runs ActionTask with actionParam.
	 */
	public  void createRemovePinDialogUI() {

		CustomAlertDialogTextView tvDialog = new CustomAlertDialogTextView(
				this);
		tvDialog.setText(confirmText);
		removePinDialogShown=true;
		new AlertDialog.Builder(this)
				.setView(tvDialog)

				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								FidoLogger.info(TAG, "yes button clicked.");
								new ActionTask().execute(actionParam);
								removePinDialogShown=false;
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								FidoLogger.info(TAG, "No button clicked.");
								removePinDialogShown=false;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						FidoLogger.info(TAG, "Canceling token removal dialog.");
						removePinDialogShown=false;
					}
				}).show();
	}

	/**
	 * Computes button availability without a progress indicator. Setup is queried only when
	 * Enabled is yes, because newState needs both.
	 */
	final class ButtonStateTask extends CustomAsyncTask {
		boolean enabled = false;
		boolean setup = false;

		@Override
		protected Object doInBackground(Object... params) {
			enabled = isEnabled();
			if (enabled)
				setup = isSetup();

			super.doInBackground(params);
			return null;
		}

		@Override
		protected void onPreExecute() {
			useProgress = false;
			super.onPreExecute(TmManageActivity.this);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Example: Enabled yes, Setup yes, first button flagged disabled and second enabled.
			// The first button stays disabled and the second is enabled, yet both get the normal
			// background, since coloring follows newState alone.
			boolean newState = enabled && setup;

			m_btnFirstButton.setEnabled(newState && m_firstUiEnabled);
			m_btnSecondButton.setEnabled(newState && m_secondUiEnabled);

			if (newState) {

				m_btnFirstButton.setBackgroundResource(R.drawable.button);
				m_btnFirstButton.setTextColor(Color.BLACK);

				m_btnSecondButton.setBackgroundResource(R.drawable.button);
				m_btnSecondButton.setTextColor(Color.BLACK);
			} else {

				m_btnFirstButton.setTextColor(Color.LTGRAY);
				m_btnFirstButton
						.setBackgroundResource(R.drawable.button_disabled);

				m_btnSecondButton.setTextColor(Color.LTGRAY);
				m_btnSecondButton
						.setBackgroundResource(R.drawable.button_disabled);
			}
		}
	}

	/**
	 * Runs a button's action in the background, then refreshes the whole screen in onPostExecute
	 * so it shows the authenticator's new state.
	 */
	final class ActionTask extends CustomAsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return executeAction(params);
		}

		private String executeAction(Object... params) {
			String action = (String) params[0];
			try {
				// After Execute returns, a SUCCESS TmException is thrown so success and failure
				// both reach the one catch, which logs SUCCESS at debug and anything else at
				// error.
				token.Execute(action);
				throw new TmException(TmError.Error.SUCCESS);
			} catch (TmException e) {
				if (e.error().equals(TmError.Error.SUCCESS))
					FidoLogger.debug(TAG, e.getMessage());
				else
					FidoLogger.error(TAG, e.getMessage());
			}

			super.doInBackground(params);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute(TmManageActivity.this);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			refreshUI();
		}
	}

	/**
	 * True only when the Setup state reads "yes" in any case. A TmException leaves stateOut null,
	 * which gives false.
	 */
	private boolean isSetup() {
		boolean res = false;
		GetStateOut stateOut = null;
		GetStateIn stateIn = new GetStateIn();
		stateIn.Key = AuthenticatorApi.StateEnum.Setup;
		try {
			stateOut = token.GetState(stateIn);
		} catch (TmException e) {
			FidoLogger.errorWithCause(TAG, "", e);
		}

		res = stateOut != null && stateOut.Value.equalsIgnoreCase("yes");
		return res;
	}

	/**
	 * Same rule for Enabled: "yes" in any case gives true, and a TmException gives false.
	 */
	private boolean isEnabled() {
		boolean res = false;
		GetStateIn stateIn = new GetStateIn();
		stateIn.Key = AuthenticatorApi.StateEnum.Enabled;

		try {
			GetStateOut stateOut = token.GetState(stateIn);
			res = stateOut.Value.equalsIgnoreCase("yes");
		} catch (TmException e) {
			FidoLogger.errorWithCause(TAG, "", e);
		}

		return res;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the dialog flag together with the action and text that the dialog needs; onCreate
		// reads them back.
		outState.putBoolean(REMOVE_PIN_DIALOG, this.removePinDialogShown);
		outState.putString("actionParam", actionParam);
		outState.putString("confText", confirmText);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	/**
	 * Link span that opens WebHelpActivity in the widget's context and passes getURL() as the
	 * online_url extra; it is constructed with a null URL.
	 */
	static class WebHelpURLSpan extends URLSpan {

        protected WebHelpURLSpan() {
            super((String) null);
        }

        @Override
        public void onClick(View widget) {

            Context context = widget.getContext();
            Intent myIntent = new Intent(context, WebHelpActivity.class);
            myIntent.putExtra("online_url", this.getURL());
            context.startActivity(myIntent);
        }
    }

}
