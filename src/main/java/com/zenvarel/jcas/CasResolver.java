/*
 * Reads and writes CAS tuner settings through a ContentResolver, over three provider tables: a
 * single key/value table, a multi table and a message table. update() tries an update on the
 * single table and falls back to insert() when no row changed. getMultiValues copies query rows
 * into the parallel arrays of MultiValues. setContentObserver() watches the message table on its
 * own HandlerThread and fans each change out to the registered listeners. release() unregisters
 * the observer and stops that thread.
 */
package com.zenvarel.jcas;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.OperationCanceledException;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.dtvprovider.DtvContract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.concurrent.CopyOnWriteArrayList;

/** Provides data access for TV Input Service Providers to CAS TUNER Setting. */
public class CasResolver {

  // table type
  public static final int INVALID_TABLE       = 0;
  public static final int SINGLE_TABLE        = 1;
  public static final int MULTI_TABLE         = 2;
  public static final int MESSAGE_TABLE       = 3;
  /**
   * Accepts all four constants. The annotation that follows narrows this to the multi and message
   * tables, the only ones getMultiValues and deleteFromId accept.
   */
  @IntDef({
    INVALID_TABLE,
    SINGLE_TABLE,
    MULTI_TABLE,
    MESSAGE_TABLE,
  })

  @Retention(RetentionPolicy.SOURCE)
  public @interface ProviderTableType {}

  @IntDef({
    MULTI_TABLE,
    MESSAGE_TABLE,
  })

  @Retention(RetentionPolicy.SOURCE)
  public @interface ProviderMultiTableType {}

  // table column
  private static final String COLUMN_ID = "id";
  private static final String COLUMN_KEY = "key";
  private static final String COLUMN_VALUE = "value";
  private static final String COLUMN_TIME = "time";

  /**
   * Both stay null until setContentObserver runs, and release sets them back to null, so release
   * skips them when no observer was registered.
   */
  private CasTableObserver mCasTableObserver;
  private HandlerThread mObserverThread;

  private final ContentResolver mContentResolver;
  /**
   * Copy-on-write, so notifyToCas can iterate on the observer thread while other threads add or
   * remove listeners; each pass sees a snapshot.
   */
  private final CopyOnWriteArrayList<ObserverNotifyListener> mObserverNotifyListeners;


  public CasResolver(@NonNull Context context) {
    mContentResolver = context.getContentResolver();
    mObserverNotifyListeners = new CopyOnWriteArrayList<>();
  }

  // Doubles single quotes so the value can be embedded in a quoted SQL literal.
  private static String escapeSqlValue(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  public void release() {
    if (mCasTableObserver != null) {
      mContentResolver.unregisterContentObserver(mCasTableObserver);
      mCasTableObserver = null;
    }
    if (mObserverThread != null) {
      // quitSafely lets messages already queued on the thread finish before the looper stops.
      mObserverThread.quitSafely();
      mObserverThread = null;
    }
  }

  public void setContentObserver() {
    // Calling this again starts a new thread and quits the old one, so only one thread runs.
    if (mObserverThread != null) {
      mObserverThread.quitSafely();
    }
    mObserverThread = new HandlerThread("CasResolver_Observer");
    mObserverThread.start();
    if (mCasTableObserver != null) {
      mContentResolver.unregisterContentObserver(mCasTableObserver);
      mCasTableObserver = null;
    }
    // The Handler is bound to the new thread's looper, so onChange and every listener run on that
    // thread.
    mCasTableObserver = new CasTableObserver(mObserverThread.getLooper());
    // With notifyForDescendants false, only changes notified on this exact URI arrive, not those
    // notified on a row URI beneath it.
    mContentResolver.registerContentObserver(
        DtvContract.CasTableSettings.MESSAGE_CONTENT_URI,
        false,
        mCasTableObserver);
  }

  public void addObserverNotifyListener(ObserverNotifyListener observerNotifyListener) {
    mObserverNotifyListeners.add(observerNotifyListener);
  }

  public void removeObserverNotifyListener(ObserverNotifyListener observerNotifyListener) {
    mObserverNotifyListeners.remove(observerNotifyListener);
  }

  /**
   * Returns the row URI the provider reports. Returns null when the provider throws
   * IllegalArgumentException. A null value is stored as a null column.
   */
  public Uri insert(@ProviderTableType int table, @NonNull String key, @Nullable String value) {
    DtvLog.d("JCas", "insert - key:%s, , value:%s", key, value);
    ContentValues contentValues = new ContentValues();
    contentValues.put(COLUMN_KEY, key);
    contentValues.put(COLUMN_VALUE, value);
    Uri contentUri;
    // Any table type other than SINGLE_TABLE and MESSAGE_TABLE, including INVALID_TABLE, goes to
    // the multi table.
    Uri contentInUri = (table == SINGLE_TABLE)
        ? DtvContract.CasTableSettings.SINGLE_CONTENT_URI
        : (table == MESSAGE_TABLE)
            ? DtvContract.CasTableSettings.MESSAGE_CONTENT_URI
            : DtvContract.CasTableSettings.MULTI_CONTENT_URI;

    DtvLog.d("JCas", "insert - inserting...:" + contentValues);
    try {
      contentUri = mContentResolver.insert(contentInUri, contentValues);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      return null;
    }

    DtvLog.d("JCas", "inserted - contentUri: " + contentUri);
    return contentUri;
  }

  /**
   * Targets the key both through the URI path and through the where clause. If no row matched, the
   * result is whatever insert returns for the single table, possibly null. Otherwise it is the
   * locally built key URI, for example SINGLE_CONTENT_URI/pin for key pin.
   */
  public Uri update(@NonNull String key, @Nullable String value) throws SecurityException {
    Uri contentUri = Uri.parse(
        DtvContract.CasTableSettings.SINGLE_CONTENT_URI + "/" + key);
    DtvLog.d("JCas", "update, key:" + key + ", value:" + value);
    ContentValues contentValues = new ContentValues();
    int count;

    contentValues.put(COLUMN_VALUE, value);
    try {
      count =
          mContentResolver.update(
              contentUri, contentValues, COLUMN_KEY + " = '" + escapeSqlValue(key) + "'", null);
    } catch (NullPointerException e) {
      e.printStackTrace();
      return null;
    }

    if (count == 0) {
      contentUri = insert(SINGLE_TABLE, key, value);
    } else {
      DtvLog.d("JCas", "update - contentUri: " + contentUri);
    }
    return contentUri;
  }

  public String getSingleValue(@NonNull String key) {
    String value = null;
    String[] projection = {COLUMN_KEY, COLUMN_VALUE};
    // A key of it's becomes key = 'it''s', which keeps the quote inside the literal.
    String selection = COLUMN_KEY + " = '" + escapeSqlValue(key) + "'";
    DtvLog.d("JCas", "getSingleValue - key : " + key);

    if (mContentResolver == null) {
      DtvLog.e("JCas", "mContentResolver is null");
      return null;
    }

    try {
      Cursor cursor =
          mContentResolver.query(
              DtvContract.CasTableSettings.SINGLE_CONTENT_URI,
              projection,
              selection,
              null,
              null);

      if (cursor != null) {
        DtvLog.d("JCas", "found cursor " + cursor.getCount());
        if (cursor.moveToFirst()) {
          // Every matching row is visited: rows with a missing or null value are skipped, and the
          // last non-null value wins. key is overwritten only for logging.
          do {
            int columnIndex = cursor.getColumnIndex(COLUMN_VALUE);
            if (columnIndex < 0 || cursor.isNull(columnIndex)) {
              continue;
            }
            value = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndex(COLUMN_KEY);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
              key = cursor.getString(columnIndex);
              DtvLog.d("JCas", "getSingleValue - key : " + key + ", value : " + value);
            }
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
    } catch (OperationCanceledException e) {
      DtvLog.w("JCas", "OperationCanceledException " + e);
    }
    return value;
  }

  /**
   * Returns null for an unsupported table type or a null cursor. When no rows match, it returns a
   * MultiValues with a count of zero, not null.
   */
  public MultiValues getMultiValues(@ProviderMultiTableType int table, String key) {
    String[] projection = {COLUMN_ID, COLUMN_KEY, COLUMN_VALUE, COLUMN_TIME};
    String selection = null;
    MultiValues multiValues = null;
    Uri uri;

    DtvLog.d("JCas", "getMultiValues - key : %s", key);
    if (table == MULTI_TABLE) {
      uri = DtvContract.CasTableSettings.MULTI_CONTENT_URI;
    } else if (table == MESSAGE_TABLE) {
      uri = DtvContract.CasTableSettings.MESSAGE_CONTENT_URI;
    } else {
      DtvLog.e("JCas", "getMultiValues invalid tableType: %d", table);
      return null;
    }

    if (mContentResolver == null) {
      DtvLog.d("JCas", "mContentResolver is null");
      return null;
    }

    // A null key leaves the selection null, so every row of the table is returned.
    if (key != null) {
      selection = COLUMN_KEY + " = '" + escapeSqlValue(key) + "'";
    }
    try {
      Cursor cursor =
          mContentResolver.query(uri, projection, selection, null, null);
      if (cursor != null) {
        int i = 0;
        // The arrays are sized from getCount up front, and i advances once per row. Columns that
        // are missing or null keep their defaults: id 0, and key, value and time null.
        multiValues = new MultiValues(cursor.getCount());

        if (cursor.moveToFirst()) {
          do {
            multiValues.setIndex(i);
            int columnIndex = cursor.getColumnIndex(COLUMN_ID);

            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
              multiValues.setId(i, cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex(COLUMN_KEY);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
              multiValues.setKey(i, cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex(COLUMN_VALUE);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
              multiValues.setValue(i, cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex(COLUMN_TIME);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
              // Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Any other text
              // makes it throw IllegalArgumentException, which leaves this method.
              multiValues.setTime(i, Timestamp.valueOf(cursor.getString(columnIndex)));
            }
            DtvLog.d(
                "JCas",
                "getMultiValues - id: %d, key: %s, value: %s, time: %s",
                multiValues.getId(i),
                multiValues.getKey(i),
                multiValues.getValue(i),
                String.valueOf(multiValues.getTime(i)));
            i++;
          } while (cursor.moveToNext());
        }
        cursor.close();
      } else {
        DtvLog.e("JCas", "getMultiValues cursor is null");
      }
    } catch (OperationCanceledException e) {
      DtvLog.w("JCas", "OperationCanceledException " + e);
    }
    return multiValues;
  }

  /**
   * Deletion failures surface only in the log: an IllegalArgumentException is logged and the count
   * stays 0.
   */
  private void delete(Uri uri, String where) {
    int count = 0;
    DtvLog.d("JCas", "delete uri " + uri + ", where:" + where);

    try {
      count = mContentResolver.delete(uri, where, null);
    } catch (IllegalArgumentException e) {
      DtvLog.w("JCas", "IllegalArgumentException " + e);
    }

    if (count > 0) {
      DtvLog.d("JCas", "delete count: " + count);
    }
  }

  public void deleteSingleWithKey(String rowKey) {
    // Addresses the row through the key in the URI path alone, with no where clause.
    Uri casContentUri = Uri.parse(
        DtvContract.CasTableSettings.SINGLE_CONTENT_URI + "/" + rowKey);

    delete(casContentUri, null);
  }
  /**
   * The where string is passed to the provider unchanged, without quoting or escaping.
   */
  public void deleteWhere(@ProviderTableType int tableType, String where) {
    Uri contentUri;

    if (tableType == SINGLE_TABLE) {
      contentUri = DtvContract.CasTableSettings.SINGLE_CONTENT_URI;
    } else if (tableType == MULTI_TABLE) {
      contentUri = DtvContract.CasTableSettings.MULTI_CONTENT_URI;
    } else if (tableType == MESSAGE_TABLE) {
      contentUri = DtvContract.CasTableSettings.MESSAGE_CONTENT_URI;
    } else {
      DtvLog.e("JCas", "deleteWhere invalid tableType: " + tableType);
      return;
    }

    delete(contentUri, where);
  }

  public void deleteFromId(@ProviderMultiTableType int tableType, int id) throws SecurityException {
    Uri contentUri;

    if (tableType == MULTI_TABLE) {
      contentUri = DtvContract.CasTableSettings.MULTI_CONTENT_URI;
    } else if (tableType == MESSAGE_TABLE) {
      contentUri = DtvContract.CasTableSettings.MESSAGE_CONTENT_URI;
    } else {
      DtvLog.e("JCas", "deleteFromId invalid tableType: " + tableType);
      return;
    }

    // Id 7 on the multi table gives MULTI_CONTENT_URI/7, deleted without a where clause.
    contentUri = Uri.parse(contentUri + "/" + id);
    delete(contentUri, null);
  }

  public void deleteFromKey(@ProviderMultiTableType int table, @NonNull String key)
      throws SecurityException {
    // Builds the same selection as the queries do, for example key = 'a''b' for a''s key a'b. It
    // goes through deleteWhere.
    String selection = "key = '" + escapeSqlValue(key) + "'";
    deleteWhere(table, selection);
  }

  /**
   * Parallel arrays indexed by row position, where row i of a query fills slot i of each array.
   * The count is fixed at construction.
   */
  public static class MultiValues {
    private final int[] mIndex;
    private final int[] mIds;
    private final String[] mKeys;
    private final String[] mValues;
    private final Timestamp[] mTime;
    private final int mCount;

    public MultiValues(int count) {
      mIndex = new int[count];
      mIds = new int[count];
      mKeys = new String[count];
      mValues = new String[count];
      mTime = new Timestamp[count];
      mCount = count;
    }

    /**
     * Getters log an index at or past the count and return 0 or null instead of throwing. Negative
     * indexes are not checked and throw ArrayIndexOutOfBoundsException. getIndex also logs, and
     * returns 0.
     */
    public int getIndex(int index) {
      if (index >= mCount) {
        DtvLog.e("JCas", "getIndex number is over count:" + mCount);
      }
      return index < mCount ? mIndex[index] : 0;
    }
    /**
     * Setters do no bounds check. setIndex records a row's own position, so mIndex[i] equals i for
     * every filled row.
     */
    public void setIndex(int index) {
      mIndex[index] = index;
    }
    public int getId(int index) {
      if (index >= mCount) {
        DtvLog.e("JCas", "getId number is over count:" + mCount + " " + index);
        return 0;
      }
      return mIds[index];
    }

    public void setId(int index, int id) {
      mIds[index] = id;
    }

    public String getKey(int index) {
      if (index >= mCount) {
        DtvLog.e("JCas", "getKey number is over count:" + mCount + " " + index);
        return null;
      }
      return mKeys[index];
    }

    public void setKey(int index, String key) {
      mKeys[index] = key;
    }

    public String getValue(int index) {
      if (index >= mCount) {
        DtvLog.e("JCas", "getValue number is over count:" + mCount + " " + index);
        return null;
      }
      return mValues[index];
    }

    public void setValue(int index, String value) {
      mValues[index] = value;
    }

    public Timestamp getTime(int index) {
      if (index >= mCount) {
        DtvLog.e("JCas", "getTime number is over count:" + mCount + " " + index);
        return null;
      }
      return mTime[index];
    }

    public void setTime(int index, Timestamp time) {
      mTime[index] = time;
    }

    public int getCount() {
      return mCount;
    }
  }


  //Observer CAS provider notifycation settings
  public class CasTableObserver extends ContentObserver {

    public CasTableObserver(Looper looper) {
      super(new Handler(looper));
    }

    /**
     * Only the two-argument overload is overridden. A null URI is dropped, since listeners are
     * always given the changed URI.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      if (uri != null) {
        notifyToCas(uri);
      }
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread; for provider changes
     * that is the observer thread.
     */
    public void notifyToCas(Uri uri) {
        DtvLog.i("JCas", "CasTableObserver notify  : " + uri);
        for (ObserverNotifyListener observerNotifyListener : mObserverNotifyListeners) {
          observerNotifyListener.onChange(uri);
        }
    }
  }

  /**
   * Invoked on the observer thread with the URI that changed.
   */
  public interface ObserverNotifyListener {
     void onChange(Uri uri);
  }
}
