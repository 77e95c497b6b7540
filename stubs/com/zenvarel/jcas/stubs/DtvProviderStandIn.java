// Stand-in for the TV data provider (authority com.zenvarel.jcas.dtvprovider, see DtvContract):
// a ContentProvider over an in-memory SQLite database with the CAS tables single_castable,
// multi_castable, message_castable (id/key/value/time) and tvprobes. It honours selection and
// notifies each change on the table's URI. Register it with Robolectric.setupContentProvider.
package com.zenvarel.jcas.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.zenvarel.jcas.dtvprovider.DtvContract;

public class DtvProviderStandIn extends ContentProvider {
  private SQLiteDatabase mDb;

  @Override
  public boolean onCreate() {
    mDb = SQLiteDatabase.create(null);
    for (String t : new String[] {"single_castable", "multi_castable", "message_castable"}) {
      mDb.execSQL("CREATE TABLE " + t + " (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT,"
          + " value TEXT, time TEXT DEFAULT CURRENT_TIMESTAMP)");
    }
    mDb.execSQL("CREATE TABLE tvprobes (_id INTEGER PRIMARY KEY AUTOINCREMENT, probe_name TEXT,"
        + " ref_channel_uri TEXT, ref_channel_state TEXT, ref_channel_stats TEXT,"
        + " preemption_flag INTEGER, internal_info TEXT)");
    return true;
  }

  private static String table(Uri uri) {
    return uri.getPathSegments().get(0);
  }

  /** Selection plus, for a row URI (table/rowKey), the row: key for single_castable, else id. */
  private static final class Sel {
    final String where;
    final String[] args;

    Sel(Uri uri, String selection, String[] selectionArgs) {
      String t = table(uri);
      if (uri.getPathSegments().size() < 2) {
        where = selection;
        args = selectionArgs;
        return;
      }
      int n = selectionArgs == null ? 0 : selectionArgs.length;
      args = new String[n + 1];
      if (n > 0) {
        System.arraycopy(selectionArgs, 0, args, 0, n);
      }
      args[n] = uri.getPath().substring(t.length() + 2);
      String col = t.equals("single_castable") ? "key" : t.equals("tvprobes") ? "_id" : "id";
      where = (selection == null ? "" : "(" + selection + ") AND ") + col + " = ?";
    }
  }

  private void notifyChange(Uri uri) {
    getContext().getContentResolver().notifyChange(DtvContract.getContentUri(table(uri)), null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    Sel w = new Sel(uri, selection, args);
    return mDb.query(table(uri), projection, w.where, w.args, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = mDb.insert(table(uri), null, values);
    if (id < 0) {
      return null;
    }
    notifyChange(uri);
    return Uri.withAppendedPath(DtvContract.getContentUri(table(uri)), String.valueOf(id));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    Sel w = new Sel(uri, selection, args);
    int n = mDb.update(table(uri), values, w.where, w.args);
    if (n > 0) {
      notifyChange(uri);
    }
    return n;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    Sel w = new Sel(uri, selection, args);
    int n = mDb.delete(table(uri), w.where, w.args);
    if (n > 0) {
      notifyChange(uri);
    }
    return n;
  }

  @Override
  public String getType(Uri uri) {
    return DtvContract.getContentType(table(uri));
  }
}
