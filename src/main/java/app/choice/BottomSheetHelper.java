/*
 * Builds and controls a bottom-sheet choice dialog. DialogBuilder collects a title, subtitle, row
 * texts, icons and single- or multi-choice state through chained setters. build() creates the
 * dialog on the inflated content view, sets up a vertical RecyclerView with a ChoiceListAdapter,
 * and returns the BottomSheetHelper that holds the dialog. Row taps go from the adapter to
 * onItemClick, which turns them into calls on the standard DialogInterface listeners. show() does
 * nothing before build(), and both dismiss methods drop the dialog reference, so a dismissed
 * helper needs a new build() before it can show again.
 */
package app.choice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.COUIPanelPreferenceLinearLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garberex.appcompat.panel.COUIBottomSheetDialog;
import com.garberex.appcompat.toolbar.COUIToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StyleRes;

public class BottomSheetHelper {
   /**
    * Set by DialogBuilder.build() and cleared by both dismiss methods; null means no dialog is
    * live, and every method here checks for that before using it.
    */
   public COUIBottomSheetDialog dialog;

   public void dismiss() {
      if (this.dialog != null) {
         this.dialog.dismiss();
         // Clearing the reference turns later show() and dismiss() calls into no-ops until build()
         // runs again.
         this.dialog = null;
      }

   }

   public void dismissAnimated(boolean animated) {
      if (this.dialog != null) {
         this.dialog.dismiss(animated);
         this.dialog = null;
      }

   }

   public COUIBottomSheetDialog getDialog() {
      return this.dialog;
   }

   public void show() {
      if (this.dialog != null) {
         this.dialog.show();
      }

   }

   /**
    * Keeps every setting in its own fields rather than in the AlertDialog.Builder state; only
    * build() turns them into a dialog, so the setters may be called in any order before it.
    */
   public static class DialogBuilder extends AlertDialog.Builder {
      public BottomSheetHelper helper;
      public Context context;
      public List titles;
      public List summaries;
      public List icons;
      public View contentView;
      public DialogInterface.OnClickListener singleChoiceListener;
      public boolean multiChoice;
      public boolean[] checkedStates;
      public int singleItemLayoutRes;
      /**
       * Stays -1 until a single-choice setter runs, so no radio row starts checked; the
       * multi-choice path in build() passes -1 regardless.
       */
      public int checkedItem;
      public CharSequence subtitle;
      public CharSequence title;
      public boolean executeNavColorAnim;
      public int finalNavColor;
      public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
      /**
       * Defaults to Gravity.CENTER_HORIZONTAL in the constructor and is applied to the subtitle
       * view in build().
       */
      public int subtitleGravity;
      /**
       * Besides choosing the card panel background, build() passes this to ChoiceListAdapter as
       * its hideRadioButton flag, which hides radio buttons and gives rows corner-aware card
       * backgrounds.
       */
      public boolean cardBackground;

      public DialogBuilder setCardBackground(boolean cardBackground) {
         this.cardBackground = cardBackground;
         return this;
      }

      public DialogBuilder(Context context, int layout) {
         super(context);
         this.checkedItem = -1;
         this.helper = new BottomSheetHelper();
         this.multiChoice = false;
         this.subtitleGravity = Gravity.CENTER_HORIZONTAL;
         this.init(context, layout);
      }

      public final void init(Context context, int layout) {
         this.context = context;
         // Inflated with no parent; build() attaches this same view to whichever dialog it
         // creates.
         this.contentView = LayoutInflater.from(context).inflate(layout, null);
         this.singleItemLayoutRes = LayoutRes.coui_select_single_item;
      }

      @Override
      public DialogBuilder setTitle(CharSequence title) {
         this.title = title;
         return this;
      }

      public DialogBuilder setTitleRes(int resource) {
         this.title = this.context.getString(resource);
         return this;
      }

      public DialogBuilder setSubtitle(CharSequence subtitle, int gravity) {
         this.subtitle = subtitle;
         this.subtitleGravity = gravity;
         return this;
      }

      /**
       * Keeps the current titles and changes only the listener, checked row and mode, so calling
       * it after setMultiChoiceItems switches the builder back to single choice.
       */
      public DialogBuilder setSingleChoice(int checkedItem, DialogInterface.OnClickListener listener) {
         this.singleChoiceListener = listener;
         this.checkedItem = checkedItem;
         this.multiChoice = false;
         return this;
      }

      /**
       * Replaces the list on each call; null yields an empty list, which gives the adapter zero
       * rows.
       */
      public DialogBuilder setTitles(CharSequence[] titles) {
         this.titles = new ArrayList();
         if (titles != null) {
            this.titles.addAll(Arrays.asList(titles));
         }

         return this;
      }

      public DialogBuilder setSummaries(CharSequence[] summaries) {
         this.summaries = new ArrayList();
         if (summaries != null) {
            this.summaries.addAll(Arrays.asList(summaries));
         }

         return this;
      }

      @Override
      public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
         this.titles = new ArrayList();
         if (items != null) {
            this.titles.addAll(Arrays.asList(items));
         }

         this.singleChoiceListener = listener;
         this.checkedItem = checkedItem;
         this.multiChoice = false;
         return this;
      }

      public DialogBuilder setIcons(Drawable[] icons) {
         this.icons = new ArrayList();
         if (icons != null) {
            this.icons.addAll(Arrays.asList(icons));
         }

         return this;
      }

      public DialogBuilder setSingleItemLayout(int layoutResId) {
         this.singleItemLayoutRes = layoutResId;
         return this;
      }

      @Override
      public DialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
         this.titles = new ArrayList();
         if (items != null) {
            this.titles.addAll(Arrays.asList(items));
         }

         // Held by reference, but ChoiceListAdapter copies the true positions into its own set in
         // its constructor, so changes to this array after build() do not reach the rows.
         this.checkedStates = checkedItems;
         this.multiChoice = true;
         this.multiChoiceListener = listener;
         return this;
      }

      public BottomSheetHelper build() {
         // Each build() creates a new dialog on the same helper, replacing any earlier one.
         this.helper.dialog = new COUIBottomSheetDialog(this.context, StyleRes.DefaultBottomSheetDialog);
         // A view can have only one parent, so the content view is detached from an earlier
         // dialog's hierarchy before it is set again.
         if (this.contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup)this.contentView.getParent()).removeView(this.contentView);
         }
         this.helper.dialog.setContentView(this.contentView);
         this.helper.dialog.setExecuteNavColorAnimAfterDismiss(this.executeNavColorAnim);
         this.helper.dialog.setFinalNavColorAfterDismiss(this.finalNavColor);
         if (this.cardBackground) {
            this.helper.dialog.setPanelBackground(ResourcesCompat.getDrawable(this.getContext().getResources(), DrawableRes.coui_window_bg_with_card, this.getContext().getTheme()));
         }

         // The content layout must contain views with the list, toolbar and subtitle ids;
         // findViewById returns null for a missing one and the calls made on it below then fail.
         RecyclerView listView = this.helper.dialog.findViewById(IdRes.select_dialog_listview);
         LinearLayoutManager layoutManager = new COUIPanelPreferenceLinearLayoutManager(this.context);
         layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
         listView.setLayoutManager(layoutManager);
         // With no item animator, notifyItemChanged on the previously checked radio row redraws it
         // without a change animation.
         listView.setItemAnimator(null);
         COUIToolbar toolbar = this.helper.dialog.findViewById(IdRes.toolbar);
         toolbar.setTitle(this.title);
         toolbar.setIsTitleCenterStyle(true);
         TextView subtitleTextView = this.helper.dialog.findViewById(IdRes.subtitle);
         subtitleTextView.setText(this.subtitle);
         subtitleTextView.setGravity(this.subtitleGravity);
         ChoiceListAdapter adapter;
         // Multi-choice rows always use the checkbox layout and get no icons; single-choice rows
         // use singleItemLayoutRes, which init() sets and setSingleItemLayout may replace.
         if (this.multiChoice) {
            adapter = new ChoiceListAdapter(this.context, LayoutRes.coui_select_dialog_multichoice, (List)null, this.titles, this.summaries, -1, this.checkedStates, true, this.cardBackground);
         } else {
            adapter = new ChoiceListAdapter(this.context, this.singleItemLayoutRes, this.icons, this.titles, this.summaries, this.checkedItem, this.cardBackground);
         }

         // Set before setAdapter because ChoiceListAdapter attaches a row's click handler only
         // when a listener already exists at bind time.
         adapter.setItemClickListener((v, position, state) -> {
            this.onItemClick(v, position, state);
         });
         // INVISIBLE hides the drag handle but keeps its space.
         this.helper.dialog.getDragableLinearLayout().getDragView().setVisibility(View.INVISIBLE);
         listView.setAdapter(adapter);
         return this.helper;
      }

      /**
       * Translates the adapter's state code: in multi-choice mode 2 means checked, so the listener
       * gets true only for 2; in single choice the state is dropped and only the position is
       * reported, including for a tap on the already-checked row.
       */
      public final void onItemClick(View v, int position, int state) {
         if (this.multiChoice) {
            if (this.multiChoiceListener != null) {
               this.multiChoiceListener.onClick(this.helper.dialog, position, state == 2);
            }
         } else if (this.singleChoiceListener != null) {
            this.singleChoiceListener.onClick(this.helper.dialog, position);
         }

      }

      public COUIBottomSheetDialog getDialog() {
         return this.helper.dialog;
      }
   }
}
