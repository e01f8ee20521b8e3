/*
 * Stand-in for the vendor UI library's list adapter of dialog items: one text row per item, each
 * drawn in its own text appearance.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class DialogItemAdapter extends BaseAdapter {

    private final Context context;

    private final String[] items;

    private final int[] textStyles;

    public DialogItemAdapter(Context context, String[] items, int[] textStyles) {
        this.context = context;
        this.items = items;
        this.textStyles = textStyles;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(items[position]);
        if (textStyles != null && position < textStyles.length) {
            TextViewCompat.setTextAppearance(view, textStyles[position]);
        }
        return view;
    }
}
