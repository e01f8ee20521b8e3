/*
 * Supplies rows to a ListView-style list, each showing a title, an optional summary and icon, and
 * either a checkbox or a radio button. Parallel arrays hold the texts, the icons and the per-row
 * checked and disabled flags. getView binds one row from them and installs a click handler that
 * routes to onCheckboxClicked or onRadioClicked, which update the state and report to the single
 * OnItemCheckedListener. Multi-choice mode can cap how many rows are checked, and two passkey
 * layouts get extra padding and icon placement at their first or last row.
 */
package app.choice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garberex.appcompat.checkbox.COUICheckBox;

import fido.UiUtils;
import resources.DimenRes;
import resources.IdRes;
import resources.LayoutRes;

public class CheckableListAdapter extends BaseAdapter {
   public Context context;
   public int layoutResId;
   public CharSequence[] items;
   public CharSequence[] summaries;
   public Drawable[] icons;
   /**
    * Fixed at construction; it decides both which control getView looks up and which click handler
    * it installs, so it must match the controls present in the layout.
    */
   public boolean multiChoice;
   public boolean[] checkedStates;
   /**
    * Used only in single-choice mode; it starts at 0, so the first radio is checked until
    * setSelectedPosition or a tap changes it.
    */
   public int selectedPosition = 0;
   public boolean needsTopIconMargin;
   public OnItemCheckedListener listener;
   public boolean[] disabledStates;
   /**
    * A value of 0 or less means no limit on checked rows.
    */
   public int maxChecked;

   public CheckableListAdapter(Context context, int layoutResId, Drawable[] icons, CharSequence[] items, CharSequence[] summaries) {
      this(context, layoutResId, icons, items, summaries, (boolean[])null, false);
   }

   public CheckableListAdapter(Context context, int layoutResId, Drawable[] icons, CharSequence[] items, CharSequence[] summaries, boolean[] checkedStates, boolean multiChoice) {
      this(context, layoutResId, icons, items, summaries, checkedStates, (boolean[])null, multiChoice);
   }

   public CheckableListAdapter(Context context, int layoutResId, Drawable[] icons, CharSequence[] items, CharSequence[] summaries, boolean[] checkedStates, boolean[] disableStates, boolean multiChoice) {
      this(context, layoutResId, icons, items, summaries, checkedStates, disableStates, multiChoice, 0);
   }

   /**
    * items must be non-null: both state arrays are sized from its length and then filled from the
    * matching arguments.
    */
   public CheckableListAdapter(Context context, int layoutResId, Drawable[] icons, CharSequence[] items, CharSequence[] summaries, boolean[] checkedStates, boolean[] disableStates, boolean multiChoice, int maxChecked) {
      this.context = context;
      this.layoutResId = layoutResId;
      this.items = items;
      this.icons = icons;
      this.summaries = summaries;
      this.multiChoice = multiChoice;
      // Sized to the row count so getView can index by position even when the caller's array is
      // shorter or missing.
      this.checkedStates = new boolean[items.length];
      if (checkedStates != null) {
         this.setCheckedStates(checkedStates);
      }

      this.disabledStates = new boolean[this.items.length];
      if (disableStates != null) {
         this.setDisabledStates(disableStates);
      }

      this.maxChecked = maxChecked;
   }

   @Override
   public int getItemViewType(int position) {
      return position;
   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public CharSequence getItem(int position) {
      return this.items == null ? null : this.items[position];
   }

   /**
    * Positions past the end of the array yield null, so summaries and icons may be shorter than
    * items; those rows show no summary or icon.
    */
   public CharSequence getSummary(int position) {
      if (this.summaries == null) {
         return null;
      } else {
         return position >= this.summaries.length ? null : this.summaries[position];
      }
   }

   public Drawable getIcon(int position) {
      if (this.icons == null) {
         return null;
      } else {
         return position >= this.icons.length ? null : this.icons[position];
      }
   }

   @Override
   public int getCount() {
      return this.items == null ? 0 : this.items.length;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      final CheckableListAdapter.ListItemHolder holder;
      View view;
      // Inflation and id lookups run only for a fresh row; a recycled convertView brings its
      // holder back through the view tag.
      if (convertView == null) {
         holder = new CheckableListAdapter.ListItemHolder();
         view = LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false);
         holder.textLayout = view.findViewById(IdRes.text_layout);
         holder.icon = view.findViewById(IdRes.item_icon);
         holder.title = view.findViewById(android.R.id.text1);
         holder.summary = view.findViewById(IdRes.summary_text2);
         holder.divider = view.findViewById(IdRes.item_divider);
         // Only the control for the current mode is looked up, so in that mode the other control's
         // holder field stays null.
         if (this.multiChoice) {
            holder.checkBox = view.findViewById(android.R.id.checkbox);
         } else {
            holder.radioLayout = view.findViewById(IdRes.radio_layout);
            holder.radioButton = view.findViewById(IdRes.radio_button);
         }

         view.setTag(holder);
      } else {
         view = convertView;
         holder = (CheckableListAdapter.ListItemHolder)convertView.getTag();
      }

      // The disabled look and the touch blocking are applied on every bind, because a
      // convertView may have been made for a row with a different state.
      boolean disabled = this.disabledStates[position];
      holder.title.setEnabled(!disabled);
      holder.icon.setEnabled(!disabled);
      holder.summary.setEnabled(!disabled);
      if (this.multiChoice) {
         holder.checkBox.setEnabled(!disabled);
      } else {
         holder.radioButton.setEnabled(!disabled);
      }

      if (disabled) {
         // disabled items consume every touch
         view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               return true;
            }
         });
      } else {
         view.setOnTouchListener(null);
      }

      if (holder.divider != null) {
         // Every row but the last shows a divider: with 3 rows, rows 0 and 1 show it and row 2
         // hides it, and a single row has none.
         if (this.getCount() > 1 && position != this.getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
         } else {
            holder.divider.setVisibility(View.GONE);
         }
      }

      if (this.multiChoice) {
         // Checkbox state 2 means checked and 0 unchecked, the same codes onCheckboxClicked tests.
         int state = this.checkedStates[position] ? 2 : 0;
         holder.checkBox.setState(state);
         // Click handlers are reinstalled on every bind so a recycled view reports its current
         // position, not the one it was first made for.
         view.setOnClickListener((v) -> {
            this.onCheckboxClicked(position, v);
         });
      } else {
         // Only the row at selectedPosition is checked; every other row is set unchecked on bind,
         // which clears a recycled row that was checked before.
         holder.radioButton.setChecked(position == this.selectedPosition);
         view.setOnClickListener((v) -> {
            this.onRadioClicked(position, v);
         });
      }

      CharSequence item = this.getItem(position);
      CharSequence summary = this.getSummary(position);
      Drawable icon = this.getIcon(position);
      holder.title.setText(item);
      if (icon == null) {
         holder.icon.setVisibility(View.GONE);
      } else {
         holder.icon.setVisibility(View.VISIBLE);
         holder.icon.setImageDrawable(icon);
      }

      if (TextUtils.isEmpty(summary)) {
         holder.summary.setVisibility(View.GONE);
         // The title centres in the row when there is no summary.
         holder.title.setGravity(Gravity.CENTER_VERTICAL);
      } else {
         holder.summary.setVisibility(View.VISIBLE);
         holder.summary.setText(summary);
      }

      // In the transtype layout only the last row gets the extra bottom padding; the others are
      // set to 0 so recycled views lose it, and the request layout below does the same with top
      // padding on row 0.
      if (!this.multiChoice && this.layoutResId == LayoutRes.coui_select_passkey_transtype) {
         int paddingBottom = position == this.getCount() - 1 ? this.context.getResources().getDimensionPixelOffset(DimenRes.alert_dialog_single_list_last_item_padding_bottom) : 0;
         this.setBottomPadding(holder.textLayout, paddingBottom);
         this.setBottomPadding(holder.radioLayout, paddingBottom);
      } else if (!this.multiChoice && this.layoutResId == LayoutRes.coui_select_passkey_request) {
         int paddingTop = position == 0 ? this.context.getResources().getDimensionPixelOffset(DimenRes.alert_dialog_single_list_last_item_padding_top) : 0;
         this.setTopPadding(holder.textLayout, paddingTop);
         this.setTopPadding(holder.radioLayout, paddingTop);
         // A newly inflated row may not have been measured yet, in which case this height is 0 and
         // the icon rule below does not trigger from it.
         int summaryHeight = holder.summary.getMeasuredHeight();
         // Once row 0 is taller than 32sp, the flag stays set, and every later bind moves the icon
         // to the top with a 4dp margin.
         if (position == 0 && UiUtils.pxToSp(this.context, summaryHeight) > 32.0F) {
            this.needsTopIconMargin = true;
         }

         if (this.needsTopIconMargin) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.icon.getLayoutParams();
            lp.gravity = Gravity.TOP;
            lp.topMargin = UiUtils.dpToPx(this.context, 4);
         }
      }

      return view;
   }

   /**
    * Copies up to the shorter length: with 3 rows, a 5-element array supplies only its first 3
    * values, and a 2-element array leaves row 2 at its current value; setDisabledStates follows
    * the same rule.
    */
   public final void setCheckedStates(boolean[] checkedStates) {
      for(int i = 0; i < checkedStates.length && i < this.checkedStates.length; ++i) {
         this.checkedStates[i] = checkedStates[i];
      }

   }

   public final void setDisabledStates(boolean[] disabledStates) {
      for(int i = 0; i < disabledStates.length && i < this.disabledStates.length; ++i) {
         this.disabledStates[i] = disabledStates[i];
      }

   }

   /**
    * Unchecking is always allowed. Checking is allowed only while fewer
    * than maxChecked rows are checked: with a limit of 3 and 3 checked, the tap changes nothing,
    * and the listener still fires with false.
    */
   public final void onCheckboxClicked(int position, View v) {
      View checkboxView = v.findViewById(android.R.id.checkbox);
      if (checkboxView instanceof COUICheckBox) {
         COUICheckBox checkBox = (COUICheckBox)checkboxView;
         if (checkBox.getState() == 2) {
            checkBox.setState(0);
            this.checkedStates[position] = false;
         } else if (this.maxChecked <= 0 || this.maxChecked > this.getCheckedCount()) {
            checkBox.setState(2);
            this.checkedStates[position] = true;
         }

         if (this.listener != null) {
            this.listener.onItemChecked(position, checkBox.getState() == 2);
         }
      } else if (checkboxView instanceof CheckBox) {
         CheckBox checkBox = (CheckBox)checkboxView;
         checkBox.setChecked(!checkBox.isChecked());
         if (this.listener != null) {
            this.listener.onItemChecked(position, checkBox.isChecked());
         }
      }

   }

   public final void onRadioClicked(int position, View v) {
      // selectedPosition changes before the notify, so the rebind checks only the tapped row and
      // unchecks the previous one.
      this.selectedPosition = position;
      this.notifyDataSetChanged();
      // notifyDataSetChanged redraws rows on a later layout pass, so the radio button still shows
      // its state from click time.
      RadioButton rbButton = v.findViewById(IdRes.radio_button);
      if (this.listener != null) {
         // Because selectedPosition was just set to position, the listener receives true here.
         this.listener.onItemChecked(position, position == this.selectedPosition);
      }

   }

   public void setOnItemCheckedListener(OnItemCheckedListener listener) {
      this.listener = listener;
   }

   /**
    * Changes only the bottom padding and keeps the other three sides; a null view, such as a
    * layout without a radio layout, is skipped.
    */
   public final void setBottomPadding(View view, int bottomPadding) {
      if (view == null) {
         return;
      }
      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
   }

   private void setTopPadding(View view, int topPadding) {
      if (view == null) {
         return;
      }
      view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
   }

   /**
    * Recounts the true entries on each call; onCheckboxClicked uses the result to enforce
    * maxChecked.
    */
   public final int getCheckedCount() {
      int count = 0;
      boolean[] states = this.checkedStates;
      int length = states.length;

      for(int i = 0; i < length; ++i) {
         if (states[i]) {
            ++count;
         }
      }

      return count;
   }

   public void setSelectedPosition(int position) {
      this.selectedPosition = position;
   }

   public interface OnItemCheckedListener {
      void onItemChecked(int position, boolean checked);
   }

   /**
    * Stored in the row's tag so recycled rows skip the id lookups; which control fields are filled
    * depends on multiChoice.
    */
   public static class ListItemHolder {
      public FrameLayout radioLayout;
      public LinearLayout textLayout;
      public ImageView icon;
      public COUICheckBox checkBox;
      public TextView summary;
      public TextView title;
      public RadioButton radioButton;
      public ImageView divider;
   }
}
