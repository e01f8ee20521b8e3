/*
 * Base for single-column MatrixCursor subclasses, with a helper that reads a cursor's extras
 * Bundle and tolerates a null cursor.
 */
package database.extras;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * 只有一列 "col" 的游标，并提供读取游标附加数据（extras）的方法
 */
public abstract class ExtrasCursor extends MatrixCursor {
  public final static String[] columnNames = { "col" };

  protected ExtrasCursor() {
    super(columnNames);
  }

  public static Bundle extrasOf(Cursor cursor) {
    // A null cursor yields null instead of throwing.
    if (cursor == null) {
      return null;
    }
    return cursor.getExtras();
  }
}
