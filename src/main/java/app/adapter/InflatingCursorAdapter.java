package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A cursor adapter that inflates the rows using a layout ID.
 */
public abstract class InflatingCursorAdapter extends CursorAdapter {

    /**
     * Layout inflater to create the views with.
     */
    public LayoutInflater inflater;

    /**
     * Layout ID to inflate row views from.
     */
    public int layoutId;

    /**
     * Layout ID to inflate row views of drop down views from.
     */
    public int dropDownLayoutId;

    /**
     * Initializes a new instance of the {@link InflatingCursorAdapter} class.
     * @param context The context in which this adapter operates.
     * @param cursor The cursor to adapt.
     * @param autoRequery Passed on to the base adapter.
     * @param layoutId Layout ID to inflate row views from.
     */
    public InflatingCursorAdapter(Context context, int layoutId, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        // Set both layout IDs to the provided one
        this.layoutId = layoutId;
        // The drop-down layout starts out equal to the row layout; assign dropDownLayoutId
        // afterwards to give drop-down rows their own layout.
        this.dropDownLayoutId = layoutId;
        // Initialize the layout inflater
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout parameters and the returned row is
        // not added to it here.
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // Same as newView but with dropDownLayoutId, which equals layoutId unless it was
        // reassigned.
        return inflater.inflate(dropDownLayoutId, parent, false);
    }
}
