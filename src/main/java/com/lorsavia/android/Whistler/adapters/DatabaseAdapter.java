/*
 * Wraps the visited.db SQLite database, which has two tables. visited_links records the CMS ids of
 * articles that have been read; bookmarks stores saved article details under a unique article id,
 * with a save timestamp. None of the query or write methods opens the database itself, so callers
 * must call open() first and close() afterwards. ArticlesAdapter does this around each
 * visited-state lookup.
 */
package com.lorsavia.android.Whistler.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.lorsavia.android.Whistler.util.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseAdapter {
  private static final String TAG = "DatabaseAdapter";

  private static final String DB_NAME = "visited.db";
  private static final int DB_VERSION = 1;
  private static final String VISITED_LINKS_TABLE = "visited_links";
  private static final String CMS_ID_COLUMN = "cms_id";
  private static final String BOOKMARKS_TABLE = "bookmarks";
  private static final String ARTICLE_ID_COLUMN = "article_id";
  private static final String IMG_URL_COLUMN = "img_url";
  private static final String FIRST_PAGE_NUMBER_COLUMN = "first_page_number";
  private static final String ARTICLE_TITLE_COLUMN = "article_title";
  private static final String SHORT_TITLE_COLUMN = "short_title";
  private static final String ARTICLE_TEASER_COLUMN = "article_teaser";
  private static final String SAVED_ON_COLUMN = "saved_on";
  private static final String DOCUMENT_ID_COLUMN = "document_id";

  private static class OpenHelper extends SQLiteOpenHelper {
    public OpenHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      try {
        LogWrapper.d(TAG, "Creating database: " + CREATE_VISITED_LINKS);
        db.execSQL(CREATE_VISITED_LINKS);
        db.execSQL(CREATE_BOOKMARKS);
      } catch (SQLException e) {
        LogWrapper.d(TAG, e.getMessage());
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
  }

  /**
   * No uniqueness on cms_id, so an id can be inserted more than once; lookups only test whether at
   * least one row matches.
   */
  private static final String CREATE_VISITED_LINKS =
      "create table " + VISITED_LINKS_TABLE + "( " + BaseColumns._ID +
          " integer primary key autoincrement, " + CMS_ID_COLUMN +
          " text not null);";

  /**
   * article_id is UNIQUE NOT NULL, so a second save of the same article, or a null id, violates a
   * constraint that saveArticle catches.
   */
  private static final String CREATE_BOOKMARKS = "create table " + BOOKMARKS_TABLE + "( " +
      BaseColumns._ID + " integer primary key autoincrement, " + ARTICLE_ID_COLUMN +
      " text UNIQUE not null, " + IMG_URL_COLUMN + " text , " + FIRST_PAGE_NUMBER_COLUMN +
      " integer , " + ARTICLE_TITLE_COLUMN + " text , " + SHORT_TITLE_COLUMN + " text , " +
      ARTICLE_TEASER_COLUMN + " text , " + DOCUMENT_ID_COLUMN + " integer , " + SAVED_ON_COLUMN +
      " text );";

  private final Context context;
  private OpenHelper helper;
  private SQLiteDatabase database;

  public DatabaseAdapter(Context context) {
    this.context = context;
    // Each adapter gets its own helper, so close() affects only this adapter's connection.
    helper = new OpenHelper(context);
  }

  public DatabaseAdapter open() throws SQLException {
    database = helper.getWritableDatabase();
    return this;
  }

  public void close() {
    helper.close();
  }

  /**
   * The row id returned by insert, or -1 on failure, is discarded.
   */
  public void insertVisitedLink(String cmsId) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(CMS_ID_COLUMN, cmsId);
    database.insert(VISITED_LINKS_TABLE, null, initialValues);
  }

  /**
   * Returns a cursor over the matching cms_id values, already moved to the first row; callers read
   * column 0 and must close it.
   */
  public Cursor getVisitedLinks(String cmsId) {
    String columns[] = {CMS_ID_COLUMN};
    String where = CMS_ID_COLUMN + "=?";
    String[] whereArgs = {cmsId};
    if (cmsId == null) {
      // a null id matches no row
      where = CMS_ID_COLUMN + "=null";
      whereArgs = null;
    }
    Cursor cursor = database.query(VISITED_LINKS_TABLE, columns, where, whereArgs, null, null, null);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  /**
   * Stores a bookmark stamped with the local time of saving. It returns the new row id, or -1 when
   * a constraint on article_id rejects the row.
   */
  public long saveArticle(String articleId, String imageUri, int firstPageNumber,
      String articleTitle, String articleShortTitle, String articleTeaser, int documentId) {
    long result = -1l;
    try {
      ContentValues initialValues = new ContentValues();
      initialValues.put(ARTICLE_ID_COLUMN, articleId);
      initialValues.put(IMG_URL_COLUMN, imageUri);
      initialValues.put(FIRST_PAGE_NUMBER_COLUMN, firstPageNumber);
      initialValues.put(SHORT_TITLE_COLUMN, articleShortTitle);
      initialValues.put(ARTICLE_TITLE_COLUMN, articleTitle);
      initialValues.put(ARTICLE_TEASER_COLUMN, articleTeaser);
      initialValues.put(DOCUMENT_ID_COLUMN, documentId);
      // Built per call, so no formatter state is shared between callers.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String currentTime = dateFormat.format(new Date());
      initialValues.put(SAVED_ON_COLUMN, currentTime);
      result = database.insertOrThrow(BOOKMARKS_TABLE, null, initialValues);
    } catch (SQLiteConstraintException exception) {
      LogWrapper.d(TAG, exception.getMessage());
    }
    return result;
  }

  /**
   * The column order here fixes the indexes callers read; the cursor is already on the first row.
   */
  public Cursor getSavedArticles() {
    String columns[] = {ARTICLE_ID_COLUMN, IMG_URL_COLUMN, FIRST_PAGE_NUMBER_COLUMN,
                        SHORT_TITLE_COLUMN, ARTICLE_TITLE_COLUMN, ARTICLE_TEASER_COLUMN,
                        DOCUMENT_ID_COLUMN, SAVED_ON_COLUMN};
    Cursor cursor = database.query(BOOKMARKS_TABLE, columns, null, null, null, null, null);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  /**
   * Removes at most one row, since article_id is unique.
   */
  public void deleteSavedArticles(String articleId) {
    String where = ARTICLE_ID_COLUMN + "=?";
    String[] whereArgs = {articleId};
    if (articleId == null) {
      // a null id matches no row
      where = ARTICLE_ID_COLUMN + "=null";
      whereArgs = null;
    }
    database.delete(BOOKMARKS_TABLE, where, whereArgs);
  }
}
