/*
 * refresh replaces the list with the tokens TokenManager returns for an empty-string argument and
 * tells the list view to redraw. getView then reuses a recycled row or inflates the platform's
 * one-line layout for each token. The row shows the authenticator's UI title, falling back to the
 * short class name of its service component.
 */
package com.garletra.android.framework.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.service.TokenManager;
import com.garletra.android.framework.types.TmException;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of SettingsTab: one per known authenticator. Each row's tag is the token id that
 * OpenTokenTask hands to TmManageActivity.
 */
public class AsmListAdapter extends BaseAdapter {

	private final Activity activity;
	private List<IAuthenticatorUIAdapter> tokens = new ArrayList<>();

	public AsmListAdapter(Activity activity) {
		this.activity = activity;
	}

	/** Reloads the authenticator list. */
	public void refresh() {
		// Until refresh first runs, the list is empty, so getCount returns 0.
		tokens = TokenManager.instance(activity).tokens("");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tokens.size();
	}

	@Override
	public IAuthenticatorUIAdapter getItem(int position) {
		return tokens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so after a refresh the same id can name a different
		// authenticator.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(activity)
				.inflate(android.R.layout.simple_list_item_1, parent, false);
		IAuthenticatorUIAdapter token = getItem(position);
		String title;
		// getUI may throw TmException. In that case, as with a null Title, the short class name is
		// shown.
		try {
			title = token.getUI().Title;
		} catch (TmException e) {
			title = null;
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(
				title != null ? title : token.serviceName().getShortClassName());
		// The tag is the service component flattened to a string, set on recycled rows as well.
		row.setTag(token.serviceName().flattenToString());
		return row;
	}
}
