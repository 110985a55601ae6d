/*
 * Keeps a SQLite log of document accesses. Each row holds a document URL, an offline flag stored
 * as the text "1" or "0", and an access time string. Every query and write method first reopens
 * the database if it is not open, and most methods are synchronized on the adapter.
 * getRecentDocumentAudits compares stored times with a cutoff built from the application's BPA
 * access timeout. The comparison is done as text, so stored times must use the same yyyy-MM-dd
 * HH:mm:ss layout. cleanupData removes repeated online rows for a URL, keeping one.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.util.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AuditsDatabaseAdapter {
  private static final String TAG = "AuditsDatabaseAdapter";

  private static final String DB_NAME = "audits.db";
  private static final int DB_VERSION = 1;
  private static final String TABLE_NAME = "audits_table";

  public static final String DOC_URL_COLUMN = "doc";
  private static final String OFFLINE_COLUMN = "offline";
  public static final String ACCESS_TIME_COLUMN = "accessTime";
  public static final String[] columns = {"_id",
                                          DOC_URL_COLUMN,
                                          OFFLINE_COLUMN,
                                          ACCESS_TIME_COLUMN};

  /**
   * SimpleDateFormat keeps mutable state; these two are used only inside the synchronized
   * getRecentDocumentAudits.
   */
  private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private static class AuditsOpenHelper extends SQLiteOpenHelper {
    /**
     * A single helper is shared by every adapter instance in the process, so all of them work on
     * one database connection.
     */
    private static AuditsOpenHelper instance;

    public static AuditsOpenHelper getInstance(Context context) {
      if (instance == null) {
        instance = new AuditsOpenHelper(context);
      }
      return instance;
    }

    private AuditsOpenHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // A failed create is logged and swallowed, so opening the database still succeeds.
      try {
        LogWrapper.d(TAG, "Creating database: " + CREATE_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL);
      } catch (SQLException e) {
        LogWrapper.d(TAG, e.getMessage());
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
  }

  private static final String CREATE_TABLE_SQL =
      "create table " + TABLE_NAME + "( "
          + BaseColumns._ID + " integer primary key autoincrement, "
          + DOC_URL_COLUMN + " text,"
          + OFFLINE_COLUMN + " text,"
          + ACCESS_TIME_COLUMN + " text"
          + " );";

  /**
   * Appended to a date-only cutoff so that the whole of that day counts as not recent.
   */
  private static final String END_OF_DAY_SUFFIX = " 23:59:59";

  private final Context context;
  private AuditsOpenHelper helper;
  private SQLiteDatabase database;

  public AuditsDatabaseAdapter(Context context) {
    this.context = context;
    helper = AuditsOpenHelper.getInstance(context);
  }

  /**
   * Returns this so that construction and opening can be chained.
   */
  public AuditsDatabaseAdapter open() throws SQLException {
    database = helper.getWritableDatabase();
    return this;
  }

  /**
   * Closes the shared helper and therefore the connection every adapter uses; the next method call
   * on any adapter reopens it through its isOpen check.
   */
  public void close() {
    helper.close();
  }

  /**
   * Always appends a new row without looking for an existing one. It returns the new row id, or -1
   * if the insert fails.
   */
  public synchronized long insertAudit(String docUrl, String accessTimeString, boolean isOffline) {
    LogWrapper.d(TAG, "insertAudit");
    if (database == null || !database.isOpen()) {
      open();
    }

    ContentValues initialValues = new ContentValues();
    initialValues.put(DOC_URL_COLUMN, docUrl);
    initialValues.put(OFFLINE_COLUMN, (isOffline) ? "1" : "0");
    initialValues.put(ACCESS_TIME_COLUMN, accessTimeString);

    return database.insert(TABLE_NAME, null, initialValues);
  }

  /**
   * Returns the _id of the first row that matches both the URL and the flag, or -1 when none does.
   */
  public synchronized long lookupRowId(String docUrl, boolean isOffline) {
    LogWrapper.d(TAG, "lookupRowId");
    if (database == null || !database.isOpen()) {
      open();
    }

    long rowId = -1;
    String q = "select * from " + TABLE_NAME + " where " + OFFLINE_COLUMN + "=? and " + DOC_URL_COLUMN
        + "=?";
    Cursor cursor = database.rawQuery(q, new String[]{(isOffline) ? "1" : "0", docUrl});
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
      }
    }
    cursor.close();
    return rowId;
  }

  /**
   * The cursor is left on the first row, or past the end when the table is empty, and the caller
   * must close it.
   */
  public synchronized Cursor getAudits() {
    if (database == null || !database.isOpen()) {
      open();
    }

    Cursor cursor = database.query(TABLE_NAME, columns, null, null, null, null, null);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  public synchronized Cursor getAudits(boolean isOffline) {
    if (database == null || !database.isOpen()) {
      open();
    }

    // The flag is inlined as a bare 1 or 0. Because the column has text affinity, SQLite compares
    // it as '1' or '0'.
    String q = "select * from " + TABLE_NAME + " where " + OFFLINE_COLUMN + "=" + ((isOffline) ? "1" : "0");
    Cursor cursor = database.rawQuery(q, null);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  public synchronized Cursor getAudit(long rowId) {
    if (database == null || !database.isOpen()) {
      open();
    }
    String q = "select * from " + TABLE_NAME + " where " + BaseColumns._ID + " = ?";
    Cursor cursor = database.rawQuery(q, new String[]{rowId+""});
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  public synchronized void updateAccessTime(long rowId, String newAccessTimeString) {
    LogWrapper.d(TAG, "updateAccessTime "+rowId);
    if (database == null || !database.isOpen()) {
      open();
    }
    String where = BaseColumns._ID + "=" + rowId;
    LogWrapper.d(TAG, "updating time stamp");
    ContentValues values = new ContentValues();
    values.put(ACCESS_TIME_COLUMN, newAccessTimeString);
    int result = database.update(TABLE_NAME, values, where, null);
    LogWrapper.d(TAG, "Update rows: " + result);
  }

  /**
   * True only when the row exists and its flag is non-null and not "0"; a missing row, a null flag
   * or "0" all give false.
   */
  public synchronized boolean isOfflineRecord(long rowId) {
    LogWrapper.d(TAG, "isOfflineRecord " + rowId);
    boolean result = true;
    if (database == null || !database.isOpen()) {
      open();
    }
    String q = "select * from " + TABLE_NAME + " where " + BaseColumns._ID + " = ?";
    Cursor cursor = database.rawQuery(q, new String[]{rowId+""});
    if (cursor != null && cursor.moveToFirst()) {
      String offlineFlag = cursor.getString(cursor.getColumnIndex(OFFLINE_COLUMN));
      cursor.close();
      if (offlineFlag == null || offlineFlag.equals("0")) {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }

  public synchronized Cursor getOfflineAudits() {
    return getAudits(true);
  }

  public synchronized Cursor getOnlineAudits() {
    return getAudits(false);
  }

  public synchronized Cursor getRecentDocumentAudits(String docUrl, boolean isOffline) {
    LogWrapper.d(TAG, "getRecentDocumentAudits " + docUrl + " isOffline: " + isOffline);
    // A negative timeout counts seconds back from now: -3600 at 14:30:00 gives a cutoff of
    // 13:30:00. Zero or more counts whole days: 2 gives the date two days ago plus 23:59:59, and 0
    // gives today at 23:59:59.
    Calendar cal = Calendar.getInstance();
    Integer bpaAccessTimeout = ((LorsaviaApplication)context.getApplicationContext()).
        getBpaAccessTimeout();
    String timeoutDateString;
    if (bpaAccessTimeout < 0) {
      cal.add(Calendar.SECOND, bpaAccessTimeout);
      timeoutDateString = dateTimeFormat.format(cal.getTime());
    } else {
      cal.add(Calendar.DAY_OF_MONTH, -bpaAccessTimeout);
      timeoutDateString = dateFormat.format(cal.getTime()) + END_OF_DAY_SUFFIX;
    }
    LogWrapper.d(TAG, "bpaAccessTimeout: " + bpaAccessTimeout + " timeoutDate: " + timeoutDateString);
    if (database == null || !database.isOpen()) {
      open();
    }
    // A greater-than comparison on text is chronological only because the stored times and the
    // cutoff share the same zero-padded layout.
    String q = "select * from " + TABLE_NAME + " where " + DOC_URL_COLUMN + " = ? and " + OFFLINE_COLUMN + "=? and " + ACCESS_TIME_COLUMN + " > ?";
    Cursor cursor = database.rawQuery(q, new String[]{docUrl, (isOffline) ? "1" : "0", timeoutDateString});
    if (cursor != null) {
      LogWrapper.d(TAG, "Returning recentDocumentAudits: " + cursor.getCount());
      cursor.moveToFirst();
    } else {
      LogWrapper.d(TAG, "No recentDocumentAudits found");
    }
    return cursor;
  }

  /**
   * True when at least one access of this URL with this flag is newer than the cutoff.
   */
  public synchronized boolean hasRecentDocumentAudits(String docUrl, boolean isOffline) {
    boolean result;
    Cursor cursor = getRecentDocumentAudits(docUrl, isOffline);
    if (cursor != null && !cursor.isClosed()) {
      if (cursor.getCount() > 0) {
        LogWrapper.d(TAG, "hasRecentDocumentAudits: " + cursor.getCount());
        cursor.close();
        result = true;
      } else {
        LogWrapper.d(TAG, "NO recentDocumentAudits");
        result = false;
      }
    } else {
      LogWrapper.d(TAG, "NO recentDocumentAudits");
      result = false;
    }
    return result;
  }

  public synchronized void deleteAudit(long rowId) {
    LogWrapper.d(TAG, "deleteAudit "+rowId);
    if (database == null || !database.isOpen()) {
      open();
    }
    database.delete(TABLE_NAME, BaseColumns._ID + "=" + rowId, null);
  }

  /**
   * Keeps the first online row the query returns for each URL and deletes each later one through
   * deleteAudit. For example, rows 3, 7 and 9 for one URL, returned in that order, leave only row
   * 3. Offline rows are not touched.
   */
  public void cleanupData() {
    LogWrapper.d(TAG, "cleanupData ");

    Cursor cursor = getOnlineAudits();
    if (!cursor.isClosed()) {
      Set<String> uniqueOnlineAudits = new HashSet<String>();
      int colIndexDocUrl = cursor.getColumnIndex(DOC_URL_COLUMN);
      int colIndexRowId = cursor.getColumnIndex(BaseColumns._ID);
      LogWrapper.d(TAG, " Looping over online audits found in db");
      while (!cursor.isAfterLast()) {
        String docUrl = cursor.getString(colIndexDocUrl);
        long rowId = cursor.getLong(colIndexRowId);
        if (uniqueOnlineAudits.contains(docUrl)) {
          LogWrapper.w(TAG, "Duplicate entry for " + docUrl + " Deleting row_id " + rowId);
          deleteAudit(rowId);
        } else {
          uniqueOnlineAudits.add(docUrl);
        }
        cursor.moveToNext();
      }
      cursor.close();
    }
  }
}
