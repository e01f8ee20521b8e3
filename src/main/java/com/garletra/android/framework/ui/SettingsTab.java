/*
 * Settings screen as a list fragment. onCreateView builds the AsmListAdapter and inflates the
 * layout, and onStart runs each time the fragment becomes visible. onStart attaches the adapter
 * and wires the row taps, the main switch, the clear-all button and the fonts. Tapping a row
 * starts an OpenTokenTask, which looks up the authenticator off the UI thread and opens
 * TmManageActivity for it. Clear all goes through a yes/no dialog whose visibility is tracked in
 * clearDataDialogShown; the flag is saved in onSaveInstanceState, and onCreateView uses it to show
 * the dialog again after re-creation.
 */
package com.garletra.android.framework.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.CustomAsyncTask;
import app.util.FidoLogger;
import com.noknok.mfac.service.resources.R;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Settings UI. Lists all the available auth methods.
 */
public class SettingsTab extends ListFragment {

	/**
	 * Preference key for the main switch, stored in the FILE_NAME preferences and read with a
	 * default of true when absent.
	 */
	public static final String SETTING_TODOLIST_1 = "main";
	protected static final String TAG = SettingsTab.class.getSimpleName();
	public static final String FILE_NAME = "Preferences";
	private SharedPreferences preferences = null;
	private AsmListAdapter listAdapter;

	private static SettingsTab sharedInstance;
	/**
	 * Guard for row taps. onResume resets it to true, and the first OpenTokenTask that opens a
	 * details screen clears it, so further taps before the next resume don't launch another
	 * activity.
	 */
	public boolean isFirstClick;
	public static final String CLEAR_DATA_DIALOG = "isClearDataDialogShow";
	/**
	 * True while the clear-data dialog is up: set when it is shown and cleared by yes, no or
	 * cancel.
	 */
	private boolean clearDataDialogShown ;

	enum NfcState {
		STATE_ENABLED, STATE_DISABLED, STATE_UNAVAILABLE
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards;
	 * synchronized so two threads can't both see null and build two.
	 */
	public static synchronized SettingsTab instance() {
		if (sharedInstance == null) {
			sharedInstance = new SettingsTab();
		}
		return sharedInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container there is no UI to show, so no adapter is built and null is
		// returned.
		if (container == null) {
			return null;
		}
		listAdapter = new AsmListAdapter(getActivity());
		// Shows the clear-data dialog again when the saved state says it was open; on a fresh
		// start the bundle is null and this is skipped.
		if(savedInstanceState != null && savedInstanceState.getBoolean(CLEAR_DATA_DIALOG)){
			clearDataDialogUI();
		}
		return inflater.inflate(R.layout.settings_tab15, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		FidoLogger.info(TAG, "SettingsTab.onResume");
		isFirstClick = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Called on every start, so the adapter is refreshed each time the fragment becomes
		// visible again, not only when its view is created.
		listAdapter.refresh();
		setListAdapter(listAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The row's tag is passed as the token id (OpenTokenTask casts it to String),
				// followed by the row view and the host activity; that order is what the task
				// expects.
				new OpenTokenTask().execute(view.getTag(), view, getActivity());
			}
		});

		Typeface tfRegBold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Bold.ttf");
		Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Bold.ttf");
		Typeface tfRegular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Regular.ttf");

		// Views are looked up on the activity rather than on the fragment's own view, so the
		// fragment layout must already be attached, which holds by onStart.
		RelativeLayout nfcView = (RelativeLayout) getActivity().findViewById(
				R.id.nfcLayout);

		preferences = this.getActivity().getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);

		Boolean mainSetting = preferences.getBoolean(SETTING_TODOLIST_1, true);

		Switch toggleSwitch = (Switch) getActivity().findViewById(R.id.tb_onoff);
		toggleSwitch.setChecked(mainSetting);

		TextView tvNfc = (TextView) getActivity().findViewById(R.id.nfc_text);

		String message = null;
		// The state is fixed to STATE_UNAVAILABLE, so the switch below hides the NFC row and the
		// clickable-text block after it is skipped.
		NfcState nfcState = NfcState.STATE_UNAVAILABLE;

		switch (nfcState) {
		case STATE_ENABLED:
			message = getString(R.string.nfc_enabled_text);
			nfcView.setVisibility(View.VISIBLE);
			break;

		case STATE_DISABLED:
			message = getString(R.string.nfc_disabled_text);
			nfcView.setVisibility(View.VISIBLE);
			break;

		case STATE_UNAVAILABLE:
			nfcView.setVisibility(View.GONE);
			break;
		}

		// Entered only in the enabled and disabled cases, where message has been set. The span
		// covers the whole message, so a tap anywhere on it opens NFC settings on API 16 and
		// later, or wireless settings before that.
		if (nfcView.getVisibility() == View.VISIBLE) {
			// Set up the text and make the text clickable
			SpannableString formattedMessage = new SpannableString(
					message);
			formattedMessage.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent settingsIntent;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						settingsIntent = new Intent(
								android.provider.Settings.ACTION_NFC_SETTINGS);
					} else {
						settingsIntent = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					}

					// FLAG_ACTIVITY_NO_HISTORY keeps the settings screen off the back stack once
					// the user leaves it.
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(settingsIntent);
				}
			}, 0, formattedMessage.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvNfc.setText(formattedMessage);
			// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the text
			// shows but does not react.
			tvNfc.setMovementMethod(LinkMovementMethod.getInstance());
		}

		toggleSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Stores the new switch position in the preference file; commit writes
						// synchronously on the UI thread.
						SharedPreferences.Editor editor = preferences.edit();

						if (isChecked) {
							editor.putBoolean(SETTING_TODOLIST_1, true);
						} else {
							editor.putBoolean(SETTING_TODOLIST_1, false);
						}

						listAdapter.notifyDataSetChanged();
						editor.commit();
					}
				});

		Button btnClearAll = (Button) getActivity().findViewById(R.id.bt_clearall);
		btnClearAll.setTypeface(tfRegBold);

		btnClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearDataDialogUI();
			}
		});

		TextView tvGenHeader = (TextView) getActivity().findViewById(
				R.id.general_header_txt);
		tvGenHeader.setTypeface(tfRoboto);

		TextView tvAuthHeader = (TextView) getActivity().findViewById(
				R.id.auth_methods_txt);
		tvAuthHeader.setTypeface(tfRoboto);

		TextView tvNoknok = (TextView) getActivity().findViewById(R.id.noknok_auth);

		tvNoknok.setTypeface(tfRegular);
		tvNfc.setTypeface(tfRegular);
	}
	
	/**
	 * Shows the clear-data confirmation. The flag is set before show, so a save during display
	 * records it, and each exit path clears it again; yes starts ClearAllTask in the background.
	 */
	public  void clearDataDialogUI() {

		CustomAlertDialogTextView tvDialog = new CustomAlertDialogTextView(
				this.getActivity());
		tvDialog.setText(R.string.clear_NNL_data);
		clearDataDialogShown=true;
		new AlertDialog.Builder(getActivity())
				.setView(tvDialog)

				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								FidoLogger.info(TAG, "yes button clicked.");
								new ClearAllTask().execute();
								clearDataDialogShown=false;
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								FidoLogger.info(TAG, "No button clicked.");
								clearDataDialogShown=false;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								clearDataDialogShown=false;
							}
						}).show();
	}

	/**
	 * Background lookup of an authenticator for a tapped row. params must be the token id String,
	 * the row View and the Activity, and doInBackground keeps them in fields for onPostExecute.
	 */
	final class OpenTokenTask extends CustomAsyncTask {

		private View itemView = null;
		String token = null;
		Activity activity = null;

		@Override
		protected Object doInBackground(Object... params) {
			FidoLogger.info(OpenTokenTask.class.getSimpleName(), "doInBackground()");
			token = (String) params[0];
			itemView = (View) params[1];
			activity = (Activity) params[2];

			super.doInBackground(params);

			// The looked-up adapter is the task result; a null result means no screen is opened.
			return IAuthenticatorUIAdapter.Adapters.getAuthenticator(token, activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute(getActivity());
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(null);

			// Opens the details screen only when the row view and the lookup result are present,
			// and only once per resume.
			if (itemView != null && result != null && isFirstClick) {
				isFirstClick = false;
				Intent intent = new Intent(activity.getApplicationContext(),
						TmManageActivity.class);
				// Forwards CALLER_THREAD from the host activity's intent when present; -1 marks it
				// absent, so the extra is omitted.
				int callerThread = activity.getIntent().getIntExtra("CALLER_THREAD",
						-1);
				if (callerThread != -1)
					intent.putExtra("CALLER_THREAD", callerThread);
				intent.putExtra("TOKENID", token);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Clears data for authenticators in two phases, each in its own try, so a failure in the first
	 * does not skip the second.
	 */
	final class ClearAllTask extends CustomAsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return clearAll(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute(SettingsTab.this.getActivity());
		}

		private String clearAll(Object... params) {

			try {

				Class<?> tokenManagerClass;

				// The token manager is reached by class name and reflection; any failure to find
				// the class or its methods lands in the outer catch and is only logged.
				tokenManagerClass = Class
						.forName("com.garletra.android.framework.service.TokenManager");

				Method instanceMethod = tokenManagerClass.getDeclaredMethod("instance",
						Activity.class);
				Object tokenManager = instanceMethod.invoke(null, SettingsTab.this.getActivity());

				Method tokensMethod = tokenManagerClass.getDeclaredMethod("tokens",
						String.class);
				@SuppressWarnings("unchecked")
				List<?> allTokens = (List<?>) tokensMethod.invoke(tokenManager, "");

				// A TmException from one token is logged and the loop moves on to the next, so one
				// failed deregistration does not stop the rest.
				for (Object token : allTokens) {
					try {
						((IAuthenticatorUIAdapter) token).deregister(new DeregisterIn());
					} catch (TmException e) {
						FidoLogger.warn(TAG
								+ " - clear all",
								"Unable to clear data for token: "
										+ ((IAuthenticatorUIAdapter) token)
												.serviceName().flattenToString());
                        FidoLogger.warnWithCause(TAG, "", e);
					}
				}

			} catch (Exception e) {
				FidoLogger.errorWithCause(TAG + " - clear all",
						"Unable to clear data for token: ", e);
			}

			// Second phase, with the same reflective pattern for the UAF authenticator manager and
			// a new DeregisterIn made for each authenticator. The first exception ends this loop.
			try {

				Class<?> authManagerClass;
				authManagerClass = Class
						.forName("com.noknok.android.uaf.framework.service.AuthenticatorManager");

				Method authInstanceMethod = authManagerClass.getDeclaredMethod("instance",
						Activity.class);
				Object authManager = authInstanceMethod.invoke(null,
						SettingsTab.this.getActivity());
				Method getAuthenticatorsMethod = authManagerClass.getDeclaredMethod(
						"getAuthenticators", String.class);
				@SuppressWarnings("unchecked")
				List<?> authenticators = (List<?>) getAuthenticatorsMethod.invoke(
						authManager, "");

				Class<?> authenticatorClass = Class
						.forName("com.noknok.android.uaf.framework.service.Authenticator");

				Class<?> deregisterInClass = Class
						.forName("com.noknok.android.uaf.asm.api.DeregisterIn");

				Method deregisterMethod = authenticatorClass.getDeclaredMethod("deregister",
						deregisterInClass);

				for (Object auth : authenticators) {
					deregisterMethod.invoke(authenticatorClass.cast((IAuthenticatorUIAdapter) auth),
							deregisterInClass.newInstance());
				}
			} catch (Exception e) {
				FidoLogger.errorWithCause(TAG,
						"Failed to get a deregister authenticators, OSTP or UAF", e);
			}

			// Base-class background work runs after both phases, whatever they threw; the task
			// returns null in every case.
			super.doInBackground(params);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the dialog flag that onCreateView reads back.
		outState.putBoolean(CLEAR_DATA_DIALOG, this.clearDataDialogShown);
	}
}
