/*
 * Backs a RecyclerView of choice rows, each with a title, an optional summary and icon, and either
 * a checkbox or a radio button. Texts and icons live in position-indexed lists; checked rows are a
 * set of positions in multi-choice mode and a single index otherwise. bindItem draws one row from
 * this state and, when an ItemClickListener is set, installs a click handler that updates the
 * state and the visible control before passing the position and a state code to the listener. The
 * mode and the hideRadioButton flag must be fixed before view holders are created, since
 * ItemViewHolder reads them while looking up its views.
 */
package app.choice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garberex.appcompat.checkbox.COUICheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import cardlist.ItemBackgroundHelper;
import androidx.core.content.res.ResourcesCompat;
import resources.DrawableRes;
import resources.IdRes;

public class ChoiceListAdapter extends RecyclerView.Adapter {
   public Context context;
   public int layoutResId;
   public List icons;
   public List titles;
   public List summaries;
   public boolean multiChoice;
   /**
    * Positions of checked rows in multi-choice mode; seeded once from the constructor's array and
    * afterwards changed only by row taps.
    */
   public HashSet checkedPositions;
   public ItemClickListener itemClickListener;
   /**
    * The single checked row in single-choice mode; -1, or any index outside the list, leaves every
    * radio unchecked.
    */
   public int checkedPosition;
   /**
    * When true, radio buttons are hidden and rows get corner-aware card backgrounds instead of the
    * list selector.
    */
   public boolean hideRadioButton;
   public float iconScale = 1.0F;

   public ChoiceListAdapter(Context context, int layoutResId, List icons, List titles, List summaries, int checkedItem, boolean hideRadioButton) {
      this(context, layoutResId, icons, titles, summaries, checkedItem, null, false, hideRadioButton);
   }

   public ChoiceListAdapter(Context context, int layoutResId, List icons, List titles, List summaries, int checkedItem, boolean[] checkedStates, boolean multiChoice, boolean hideRadioButton) {
      this.context = context;
      this.layoutResId = layoutResId;
      // Inputs are copied into new lists, so later changes to the caller's lists do not alter the
      // rows; a null input becomes an empty list.
      this.titles = new ArrayList();
      if (titles != null) {
         this.titles.addAll(titles);
      }

      this.icons = new ArrayList();
      if (icons != null) {
         this.icons.addAll(icons);
      }

      this.summaries = new ArrayList();
      if (summaries != null) {
         this.summaries.addAll(summaries);
      }

      this.multiChoice = multiChoice;
      this.checkedPositions = new HashSet();
      this.checkedPosition = checkedItem;
      this.hideRadioButton = hideRadioButton;
      if (checkedStates != null) {
         this.initCheckboxStates(checkedStates);
      }

   }

   /**
    * Adds the index of each true entry: {true, false, true} gives positions 0 and 2.
    */
   public final void initCheckboxStates(boolean[] checkedStates) {
      for(int i = 0; i < checkedStates.length; ++i) {
         if (checkedStates[i]) {
            this.checkedPositions.add(i);
         }
      }

   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public int getItemCount() {
      return this.titles == null ? 0 : this.titles.size();
   }

   @Override
   public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false);
      return new ItemViewHolder(itemView);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindItem((ItemViewHolder)holder, position);
   }

   /**
    * Out-of-range positions yield null, so the icon and summary lists may be shorter than the
    * titles.
    */
   public CharSequence getItem(int position) {
      if (this.titles != null && position < this.titles.size()) {
         return (CharSequence)this.titles.get(position);
      }
      return null;
   }

   public CharSequence getSummary(int position) {
      if (this.summaries != null && position < this.summaries.size()) {
         return (CharSequence)this.summaries.get(position);
      }
      return null;
   }

   public Drawable getIcon(int position) {
      if (this.icons != null && position < this.icons.size()) {
         return (Drawable)this.icons.get(position);
      }
      return null;
   }

   public void bindItem(final ItemViewHolder holder, final int position) {
      if (this.multiChoice) {
         // checkbox state 2 is checked, 0 is unchecked
         int cbState = this.checkedPositions.contains(position) ? 2 : 0;

         holder.checkBox.setState(cbState);
      } else {
         holder.radioButton.setChecked(this.checkedPosition == position);
      }

      final CharSequence item = this.getItem(position);
      CharSequence summary = this.getSummary(position);
      Drawable icon = this.getIcon(position);
      holder.title.setText(item);
      if (icon == null) {
         holder.icon.setVisibility(View.GONE);
      } else {
         holder.icon.setVisibility(View.VISIBLE);
         holder.icon.setImageDrawable(icon);
         // Scale is applied only to visible icons, and setIconScale affects only rows bound after
         // the call.
         holder.icon.setScaleX(this.iconScale);
         holder.icon.setScaleY(this.iconScale);
      }

      if (TextUtils.isEmpty(summary)) {
         holder.summary.setVisibility(View.GONE);
      } else {
         holder.summary.setVisibility(View.VISIBLE);
         holder.summary.setText(summary);
      }

      if (holder.divider != null) {
         if (this.getItemCount() > 1 && this.getItemCount() - 1 != position) {
            holder.divider.setVisibility(View.VISIBLE);
         } else {
            holder.divider.setVisibility(View.GONE);
         }
      }

      // Without a listener at bind time the row gets no click handler at all; the handler captures
      // this bind's position and holder.
      if (this.itemClickListener != null) {
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               int state = 0;
               if (ChoiceListAdapter.this.multiChoice) {
                  // Toggles from the checkbox's shown state: an unchecked row is added to the set
                  // and a checked one removed, then the control is redrawn from the set.
                  if (holder.checkBox.getState() != 2) {
                     ChoiceListAdapter.this.checkedPositions.add(position);
                  } else {
                     ChoiceListAdapter.this.checkedPositions.remove(position);
                  }

                  if (ChoiceListAdapter.this.checkedPositions.contains(position)) {
                     state = 2;
                  }
                  holder.checkBox.setState(state);
               } else {
                  // Tapping the already-checked radio row changes nothing and reports state 0.
                  if (position == ChoiceListAdapter.this.checkedPosition) {
                     ChoiceListAdapter.this.itemClickListener.onItemClick(v, position, 0);
                     return;
                  }

                  // Flips the radio and reports the new value: with row 1 checked, tapping
                  // unchecked row 3 checks it, reports state 1, rebinds row 1 so it shows
                  // unchecked, and makes 3 the checked position.
                  int checked = holder.radioButton.isChecked() ? 1 : 0;
                  state = checked ^ 1;
                  holder.radioButton.setChecked((checked ^ 1) != 0);
                  ChoiceListAdapter.this.notifyItemChanged(ChoiceListAdapter.this.checkedPosition);
                  ChoiceListAdapter.this.checkedPosition = position;
               }

               ChoiceListAdapter.this.itemClickListener.onItemClick(v, position, state);
            }
         });
      }

      // The corner type comes from the row count and this position, so first, middle and last rows
      // can get different background shapes.
      if (this.hideRadioButton) {
         int corner = ItemBackgroundHelper.getCornerType(this.getItemCount(), position);
         ItemBackgroundHelper.applyBackground(holder.itemView, corner);
      } else {
         holder.itemView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), DrawableRes.coui_list_selector_background, this.context.getTheme()));
      }

   }

   public void setItemClickListener(ItemClickListener listener) {
      this.itemClickListener = listener;
   }

   /**
    * Each part is appended only when non-null, so the three lists stay aligned by position only if
    * every call supplies the same parts.
    */
   public void addItem(Drawable icon, CharSequence title, CharSequence summary) {
      if (icon != null) {
         this.icons.add(icon);
      }

      if (title != null) {
         this.titles.add(title);
      }

      if (summary != null) {
         this.summaries.add(summary);
      }

   }

   /**
    * A non-null list is used as given rather than copied; null empties the current list.
    */
   public void setSummaries(List summaries) {
      if (summaries == null) {
         this.summaries.clear();
      } else {
         this.summaries = summaries;
      }

   }

   public void setIconScale(float scale) {
      this.iconScale = scale;
   }

   public interface ItemClickListener {
      void onItemClick(View view, int position, int state);
   }

   /**
    * An inner class, so it reads the adapter's mode flags when created; the checkbox field is
    * filled only in multi-choice mode and the radio field only otherwise.
    */
   public class ItemViewHolder extends RecyclerView.ViewHolder {
      public ImageView icon;
      public RadioButton radioButton;
      public TextView title;
      public TextView summary;
      public COUICheckBox checkBox;
      public ImageView divider;

      public ItemViewHolder(View itemView) {
         super(itemView);
         this.icon = itemView.findViewById(IdRes.item_icon);
         this.title = itemView.findViewById(android.R.id.text1);
         this.summary = itemView.findViewById(IdRes.summary_text2);
         this.divider = itemView.findViewById(IdRes.item_divider);
         if (ChoiceListAdapter.this.multiChoice) {
            this.checkBox = itemView.findViewById(android.R.id.checkbox);
         } else {
            this.radioButton = itemView.findViewById(IdRes.radio_button);
            if (ChoiceListAdapter.this.hideRadioButton) {
               this.radioButton.setVisibility(View.GONE);
            }
         }

      }
   }
}
