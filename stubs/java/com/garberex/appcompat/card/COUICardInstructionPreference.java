/*
 * Stand-in for the vendor UI library's instruction card preference: a card showing its intro pages
 * (image, title, content) one under the other. P0 is the vendor's (minified) setter of the pages.
 */
package com.garberex.appcompat.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.List;

import introcard.IntroItem;

public class COUICardInstructionPreference extends Preference {

    private final List<IntroItem> items = new ArrayList<>();

    public COUICardInstructionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(com.garletra.fido2.R.layout.coui_card_instruction);
    }

    public void P0(List<IntroItem> pages) {
        items.clear();
        items.addAll(pages);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LinearLayout pages = (LinearLayout) holder.itemView;
        pages.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (IntroItem item : items) {
            ViewGroup page = (ViewGroup) inflater.inflate(com.garletra.fido2.R.layout.coui_card_instruction_page, pages, false);
            if (item.images.length > 0) {
                ((ImageView) page.getChildAt(0)).setImageResource(item.images[0]);
            }
            ((TextView) page.getChildAt(1)).setText(item.title);
            ((TextView) page.getChildAt(2)).setText(item.content);
            pages.addView(page);
        }
    }
}
