/*
 * Shows a fixed, non-scrolling preference screen holding one multi-page instruction card with
 * three pages: key, use and find. onCreateView removes the app bar from the inflated layout and
 * makes the list transparent, while onCreatePreferences inflates the preference resource and then
 * fills the card keyed "multi_pages", choosing the dark drawables in night mode.
 */
package app.passkey.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.display.NightModeUtils;
import app.util.FidoLogger;

import com.garberex.appcompat.card.COUICardInstructionPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import resources.DrawableRes;
import resources.IntegerRes;
import resources.StringRes;

import introcard.IntroItem;

/**
 * QrCodeIntroFragment
 * this class is fragment to display text and image
 */
public class QrCodeIntroFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FidoLogger.info("QRCodePadIntroFragment", "onCreateView");
        View currentView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup v = (ViewGroup) currentView;
        // The app bar is looked up and removed from the root returned by the superclass; the cast
        // assumes that root is a ViewGroup.
        v.removeView(currentView.findViewById(resources.R.id.appbar_layout));
        getListView().setClipToPadding(true);
        getListView().setBackgroundColor(Color.TRANSPARENT);
        // Overriding canScrollVertically to return false keeps the list itself from scrolling
        // vertically.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                // vertical scroll lock
                return false;
            }
        };
        getListView().setLayoutManager(layoutManager);
        return currentView;
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return super.onCreateRecyclerView(inflater, parent, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FidoLogger.info("QRCodePadIntroFragment", "onCreatePreferences");
        // The preferences must be inflated first, because populateIntroPages looks the card up by
        // its key.
        addPreferencesFromResource(IntegerRes.card_instruction_multi_pages);
        populateIntroPages();
    }


    public final void populateIntroPages() {
        COUICardInstructionPreference cardPreferenceMutiPages = (COUICardInstructionPreference) findPreference("multi_pages");
        List<IntroItem> introItems = new ArrayList<>();
        // Each image is a one-element array so the night-mode branch can swap index 0 in place
        // before the items are built.
        Integer[] imgKey = {DrawableRes.n_qrcode_intro_key};
        Integer[] imgFind = {DrawableRes.n_qrcode_intro_find};
        Integer[] imgUse = {DrawableRes.n_qrcode_intro_use};

        if (NightModeUtils.isNightMode(requireActivity())) {
            imgKey[0] = DrawableRes.n_qrcode_intro_key_black;
            imgFind[0] = DrawableRes.n_qrcode_intro_find_black;
            imgUse[0] = DrawableRes.n_qrcode_intro_use_black;
        }
        introItems.add(new IntroItem(imgKey, getString(StringRes.passkey_intro_title_1), getString(StringRes.passkey_intro_content_1)));
        // The second page's body joins two strings with a newline into one text.
        introItems.add(new IntroItem(imgUse, getString(StringRes.passkey_intro_title_2), getString(StringRes.passkey_intro_content_2_1) + "\n" + getString(StringRes.passkey_intro_content_2_2)));
        introItems.add(new IntroItem(imgFind, getString(StringRes.passkey_intro_title_3), getString(StringRes.passkey_intro_content_3)));
        // All three items go to the card in one call, in the order added: key, use, find.
        cardPreferenceMutiPages.P0(introItems);
    }
}
