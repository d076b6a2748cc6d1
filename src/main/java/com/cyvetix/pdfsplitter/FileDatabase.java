/*
 * Keeps conversion jobs in a local SQLite database with four tables of identical columns:
 * table_files as the main list and table_files_uploading, table_files_processing and
 * table_files_downloading as separate queues. Callers reach the one shared instance through
 * getInstance. Each table has a copy of the same sixteen-field mapping between ConversionJob
 * getters and setters and the column names: add methods write it out, and get methods read it back
 * into new ConversionJob objects. Every data method is synchronized on that shared instance, so
 * reads and writes from different threads run one at a time. getProcessing also hands the rows it
 * reads to TaskStore.
 */
package com.cyvetix.pdfsplitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * A singleton SQLiteOpenHelper. The constructor is private, so getInstance is the only way to
 * obtain it, and every caller shares one connection and one monitor for the synchronized methods.
 */
public class FileDatabase extends SQLiteOpenHelper {

  /**
   * Created lazily on the first getInstance call and then returned unchanged to every later
   * caller, whatever context they pass.
   */
  private static FileDatabase instance = null;
  /**
   * Holds the application context passed in by getInstance. It is used only by getProcessing to
   * reach TaskStore.
   */
  private Context context;

  private FileDatabase(Context context) {
    // Database file "db.files" at schema version 1. onUpgrade is empty, so raising this number
    // would call onUpgrade without changing any table.
    super(context, "db.files", null, 1);
    this.context = context;
  }

  public static FileDatabase getInstance(Context ctx) {

    if (instance == null) {
      // The application context is stored instead of the caller's context, so the long-lived
      // singleton does not keep a short-lived activity alive.
      instance = new FileDatabase(ctx.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper calls onCreate only when the database file does not exist yet. All four
    // tables use the same column list, so one ContentValues built from a ConversionJob fits any of
    // them. The four timestamp columns default to 0, so a row inserted without them reads back 0
    // through getLong.
    String FILES_TABLE_CREATE =
            "create table table_files (" +
            "_id integer primary key autoincrement, " +
            "file_name text, " +
            "file_size integer, " +
            "file_date text, " +
            "task_id text, " +
            "ip_address text, " +
            "document_id text, " +
            "file_path text, " +
            "job_id text, " +
            "file_status integer, " +
            "conversion_status text, " +
            "file_url text, " +
            "page_numbers text, " +
            "file_date_in_millis integer default 0, " +
            "upload_started_at integer default 0, " +
            "conversion_started_at integer default 0, " +
            "download_started_at integer default 0)";

    String UPLOADING_TABLE_CREATE =
            "create table table_files_uploading (" +
            "_id integer primary key autoincrement, " +
            "file_name text, " +
            "file_size integer, " +
            "file_date text, " +
            "task_id text, " +
            "ip_address text, " +
            "document_id text, " +
            "file_path text, " +
            "job_id text, " +
            "file_status integer, " +
            "conversion_status text, " +
            "file_url text, " +
            "page_numbers text, " +
            "file_date_in_millis integer default 0, " +
            "upload_started_at integer default 0, " +
            "conversion_started_at integer default 0, " +
            "download_started_at integer default 0)";

    String DOWNLOADING_TABLE_CREATE =
            "create table table_files_downloading (" +
            "_id integer primary key autoincrement, " +
            "file_name text, " +
            "file_size integer, " +
            "file_date text, " +
            "task_id text, " +
            "ip_address text, " +
            "document_id text, " +
            "file_path text, " +
            "job_id text, " +
            "file_status integer, " +
            "conversion_status text, " +
            "file_url text, " +
            "page_numbers text, " +
            "file_date_in_millis integer default 0, " +
            "upload_started_at integer default 0, " +
            "conversion_started_at integer default 0, " +
            "download_started_at integer default 0)";

    String PROCESSING_TABLE_CREATE =
            "create table table_files_processing (" +
            "_id integer primary key autoincrement, " +
            "file_name text, " +
            "file_size integer, " +
            "file_date text, " +
            "task_id text, " +
            "ip_address text, " +
            "document_id text, " +
            "file_path text, " +
            "job_id text, " +
            "file_status integer, " +
            "conversion_status text, " +
            "file_url text, " +
            "page_numbers text, " +
            "file_date_in_millis integer default 0, " +
            "upload_started_at integer default 0, " +
            "conversion_started_at integer default 0, " +
            "download_started_at integer default 0)";

    // The tables are created in the order main, uploading, downloading, processing. A schema
    // change made here reaches only fresh installs, because onUpgrade does nothing.
    db.execSQL(FILES_TABLE_CREATE);
    db.execSQL(UPLOADING_TABLE_CREATE);
    db.execSQL(DOWNLOADING_TABLE_CREATE);
    db.execSQL(PROCESSING_TABLE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // do nothing
  }

  /**
   * Counts the rows of the given table, one of the four above.
   */
  public synchronized boolean isEmpty(String table) {
    // The writable handle is opened even for this read. getWritableDatabase creates the tables
    // through onCreate on first use.
    SQLiteDatabase db = getWritableDatabase();
    // The table name is concatenated into the SQL rather than bound, because SQLite binds values,
    // not identifiers. That is why only the four fixed table names should be passed.
    String sql = "SELECT count(*) FROM " + table;
    boolean result = false;
    Cursor myCursor = db.rawQuery(sql, null);
    // count(*) always returns exactly one row, even for an empty table, so moveToFirst lands on it
    // and getInt(0) reads 0 rather than failing.
    myCursor.moveToFirst();
    int count = myCursor.getInt(0);
    // The result is true only when the count is 0. Both branches close the cursor before
    // returning.
    if (count == 0) {
      result = true;
      myCursor.close();
    } else {
      result = false;
      myCursor.close();
    }
    return result;
  }

  /**
   * replace all rows of table_files table with the given files
   */
  public synchronized void replaceAll(ArrayList<ConversionJob> conversionJobs) {
    // A null or empty list returns before the delete. For example, passing an empty list keeps the
    // previous rows instead of clearing the table.
    if (conversionJobs != null && conversionJobs.size() != 0) {
      // Deleting every row with a null where-clause, then inserting one row per job, makes the
      // table mirror the list in list order.
      getWritableDatabase().delete("table_files", null, null);
      for (int i = 0; i < conversionJobs.size(); i++) {
        ContentValues value = new ContentValues();

        value.put("file_name", conversionJobs.get(i).getFileName());
        value.put("file_size", conversionJobs.get(i).getFileSize());
        value.put("file_status", conversionJobs.get(i).getStatus());
        value.put("file_date", conversionJobs.get(i).getFileDate());
        value.put("job_id", conversionJobs.get(i).getJobId());
        value.put("file_path", conversionJobs.get(i).getFilePath());
        value.put("file_url", conversionJobs.get(i).getFileUrl());
        value.put("conversion_status", conversionJobs.get(i).getConversionStatus());
        value.put("file_date_in_millis", conversionJobs.get(i).getFileDateInMillis());
        value.put("upload_started_at", conversionJobs.get(i).getUploadStartedAt());
        value.put("conversion_started_at", conversionJobs.get(i).getConversionStartedAt());
        value.put("download_started_at", conversionJobs.get(i).getDownloadStartedAt());
        value.put("task_id", conversionJobs.get(i).getTaskId());
        value.put("document_id", conversionJobs.get(i).getDocumentId());
        value.put("ip_address", conversionJobs.get(i).getIpAddress());
        value.put("page_numbers", conversionJobs.get(i).getPageNumbers());

        // Each insert gets a new autoincrement _id that is not written back to the job. The old
        // _id values are not reused in the new rows.
        getWritableDatabase().insert("table_files", null, value);
      }
    }
  }

  /**
   * get files from table_files table
   */
  public synchronized ArrayList<ConversionJob> getAll() {
    // A fresh list is returned on every call. It is empty, not null, when the table has no rows.
    ArrayList<ConversionJob> listFiles = new ArrayList<ConversionJob>();
    // The count query runs first, so an empty table never opens the SELECT cursor.
    if (!isEmpty("table_files")) {
      Cursor c = getWritableDatabase().rawQuery("SELECT * FROM table_files", null);
      // The cursor is walked from the first row until isAfterLast. Rows arrive in SQLite's default
      // order, with no ORDER BY.
      c.moveToFirst();
      while (!c.isAfterLast()) {
        ConversionJob file = new ConversionJob();
        file.setFileName(c.getString(c.getColumnIndex("file_name")));
        file.setFileDate(c.getString(c.getColumnIndex("file_date")));
        // file_size is read with getInt although the column is declared integer. A stored value
        // above Integer.MAX_VALUE would not fit in an int.
        file.setFileSize(c.getInt(c.getColumnIndex("file_size")));
        file.setFilePath(c.getString(c.getColumnIndex("file_path")));
        file.setStatus(c.getInt(c.getColumnIndex("file_status")));
        file.setJobId(c.getString(c.getColumnIndex("job_id")));
        file.setFileUrl(c.getString(c.getColumnIndex("file_url")));
        // conversion_status is a text column, so a number written into it, such as the 4 from
        // addFileFromDisk, is stored as the text "4" and read back as a String.
        file.setConversionStatus(c.getString(c.getColumnIndex("conversion_status")));
        file.setFileDateInMillis(c.getLong(c.getColumnIndex("file_date_in_millis")));
        file.setUploadStartedAt(c.getLong(c.getColumnIndex("upload_started_at")));
        file.setConversionStartedAt(c.getLong(c.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(c.getLong(c.getColumnIndex("download_started_at")));
        file.setTaskId(c.getString(c.getColumnIndex("task_id")));
        file.setDocumentId(c.getString(c.getColumnIndex("document_id")));
        file.setIpAddress(c.getString(c.getColumnIndex("ip_address")));
        file.setPageNumbers(c.getString(c.getColumnIndex("page_numbers")));
        listFiles.add(file);
        c.moveToNext();
      }
      c.close();
    }
    return listFiles;
  }

  /**
   * update files in table_files table by job id
   */
  public synchronized void updateByJobId(ConversionJob file) {
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      String where = "job_id = ?";
      String[] args = { file.getJobId() };
      getWritableDatabase().update("table_files", value, where, args);
    }
  }

  /**
   * Rows are matched by the fileName argument, but the job's own name is written. For example, a
   * job named "b.pdf" passed with fileName "a.pdf" turns every row named "a.pdf" into "b.pdf".
   */
  public synchronized void updateByFileName(ConversionJob file, String fileName) {
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      String where = "file_name = ?";
      String[] args = { fileName };
      getWritableDatabase().update("table_files", value, where, args);
    }
  }

  /**
   * add files to table_files table
   */
  public synchronized void addFile(ConversionJob file) {
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      getWritableDatabase().insert("table_files", null, value);
    }
  }

  /**
   * delete files from table_files table by file name
   */
  public synchronized void removeByFileName(ConversionJob file) {
    // Removes every row in table_files whose name matches, which may be more than one row when
    // names repeat.
    if (file != null) {
      String where = "file_name = ?";
      String[] args = { file.getFileName() };
      getWritableDatabase().delete("table_files", where, args);
    }
  }

  /**
   * delete files from table_files table by job id
   */
  public synchronized void removeByJobId(ConversionJob file) {
    // Removes every row with that job_id from table_files only. The uploading, processing and
    // downloading tables are cleared by their own methods.
    if (file != null) {
      String where = "job_id = ?";
      String[] args = { file.getJobId() };
      getWritableDatabase().delete("table_files", where, args);
    }
  }

  /**
   * add a file from disk to table_files table
   */
  public synchronized void addFileFromDisk(File file) {
    if (file != null) {
      // only files whose name has an extension are added
      if (file.getName().contains(".")) {
        ContentValues value = new ContentValues();
        value.put("file_name", file.getName());
        // File.length and File.lastModified both return 0 for a file that does not exist, so such
        // a file would be stored with size 0 and time 0.
        value.put("file_size", file.length());
        // The fixed value 4 is written to both file_status and conversion_status. The second one
        // lands in a text column as "4".
        value.put("file_status", 4);
        // The same lastModified instant is stored twice, as a formatted string here and as raw
        // milliseconds in file_date_in_millis below.
        value.put("file_date", PdfUtils.formatDate(new Date(file.lastModified())));
        // The job-related text columns get a single space rather than null, so getAll reads them
        // back as " ". A job_id lookup for the blank id " " would match every file added this way.
        value.put("job_id", " ");
        value.put("file_path", file.getPath());
        value.put("conversion_status", 4);
        value.put("file_url", " ");
        value.put("file_date_in_millis", file.lastModified());
        // The three stage timestamps are set to 0, matching the column defaults that getAll reads
        // back.
        value.put("upload_started_at", 0);
        value.put("conversion_started_at", 0);
        value.put("download_started_at", 0);
        value.put("task_id", " ");
        value.put("document_id", " ");
        value.put("ip_address", " ");
        value.put("page_numbers", " ");

        getWritableDatabase().insert("table_files", null, value);
      }
    }
  }

  /**
   * get files from table_files_uploading table
   */
  public synchronized ArrayList<ConversionJob> getUploading() {
    // Same row-to-job mapping as getAll, but read from the uploading table. The result is empty,
    // not null, when that table has no rows.
    ArrayList<ConversionJob> listFiles = new ArrayList<ConversionJob>();
    if (!isEmpty("table_files_uploading")) {
      Cursor c = getWritableDatabase().rawQuery("SELECT * FROM table_files_uploading", null);
      c.moveToFirst();
      while (!c.isAfterLast()) {
        ConversionJob file = new ConversionJob();
        file.setFileName(c.getString(c.getColumnIndex("file_name")));
        file.setFileDate(c.getString(c.getColumnIndex("file_date")));
        file.setFileSize(c.getInt(c.getColumnIndex("file_size")));
        file.setFilePath(c.getString(c.getColumnIndex("file_path")));
        file.setStatus(c.getInt(c.getColumnIndex("file_status")));
        file.setJobId(c.getString(c.getColumnIndex("job_id")));
        file.setFileUrl(c.getString(c.getColumnIndex("file_url")));
        file.setConversionStatus(c.getString(c.getColumnIndex("conversion_status")));
        file.setFileDateInMillis(c.getLong(c.getColumnIndex("file_date_in_millis")));
        file.setUploadStartedAt(c.getLong(c.getColumnIndex("upload_started_at")));
        file.setConversionStartedAt(c.getLong(c.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(c.getLong(c.getColumnIndex("download_started_at")));
        file.setTaskId(c.getString(c.getColumnIndex("task_id")));
        file.setDocumentId(c.getString(c.getColumnIndex("document_id")));
        file.setIpAddress(c.getString(c.getColumnIndex("ip_address")));
        file.setPageNumbers(c.getString(c.getColumnIndex("page_numbers")));
        listFiles.add(file);
        c.moveToNext();
      }
      c.close();
    }
    return listFiles;
  }

  /**
   * delete files from table_files_uploading table
   */
  public synchronized void removeUploadingByJobId(ConversionJob file) {
    // Removes matching rows from the uploading table only. table_files is left as it is.
    if (file != null) {
      String where = "job_id = ?";
      String[] args = { file.getJobId() };
      getWritableDatabase().delete("table_files_uploading", where, args);
    }
  }

  /**
   * add files to table_files_uploading table
   */
  public synchronized void addUploading(ConversionJob file) {
    // Inserts a copy of the job's fields into the uploading table without a duplicate check.
    // Calling it twice for one job gives two rows, and removeUploadingByJobId deletes both.
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      getWritableDatabase().insert("table_files_uploading", null, value);
    }
  }

  /**
   * get files from table_files_processing table and hand them to TaskStore
   */
  public synchronized ArrayList<ConversionJob> getProcessing() {
    // Uses the same mapping as getAll. It differs only in the TaskStore hand-off after the rows
    // are read.
    ArrayList<ConversionJob> listFiles = new ArrayList<ConversionJob>();
    if (!isEmpty("table_files_processing")) {
      Cursor c = getWritableDatabase().rawQuery("SELECT * FROM table_files_processing", null);
      c.moveToFirst();
      while (!c.isAfterLast()) {
        ConversionJob file = new ConversionJob();
        file.setFileName(c.getString(c.getColumnIndex("file_name")));
        file.setFileDate(c.getString(c.getColumnIndex("file_date")));
        file.setFileSize(c.getInt(c.getColumnIndex("file_size")));
        file.setFilePath(c.getString(c.getColumnIndex("file_path")));
        file.setStatus(c.getInt(c.getColumnIndex("file_status")));
        file.setJobId(c.getString(c.getColumnIndex("job_id")));
        file.setFileUrl(c.getString(c.getColumnIndex("file_url")));
        file.setConversionStatus(c.getString(c.getColumnIndex("conversion_status")));
        file.setFileDateInMillis(c.getLong(c.getColumnIndex("file_date_in_millis")));
        file.setUploadStartedAt(c.getLong(c.getColumnIndex("upload_started_at")));
        file.setConversionStartedAt(c.getLong(c.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(c.getLong(c.getColumnIndex("download_started_at")));
        file.setTaskId(c.getString(c.getColumnIndex("task_id")));
        file.setDocumentId(c.getString(c.getColumnIndex("document_id")));
        file.setIpAddress(c.getString(c.getColumnIndex("ip_address")));
        file.setPageNumbers(c.getString(c.getColumnIndex("page_numbers")));
        listFiles.add(file);
        c.moveToNext();
      }
      c.close();

      // TaskStore receives the same list object that is returned, and only when the table had
      // rows. An empty processing table leaves whatever TaskStore already held unchanged.
      TaskStore.getInstance(context).setProcessingTasks(listFiles);
    }
    return listFiles;
  }

  /**
   * add files to table_files_processing table
   */
  public synchronized void addProcessing(ConversionJob file) {
    // Inserts into the processing table with the same sixteen columns as addFile, without checking
    // whether the job_id is already queued.
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      getWritableDatabase().insert("table_files_processing", null, value);
    }
  }

  /**
   * delete files from table_files_processing table
   */
  public synchronized void removeProcessingByJobId(ConversionJob file) {
    // Deletes every processing row with that job_id. getProcessing does not refresh TaskStore
    // after this runs.
    if (file != null) {
      String where = "job_id = ?";
      String[] args = { file.getJobId() };
      getWritableDatabase().delete("table_files_processing", where, args);
    }
  }

  /**
   * get files from table_files_downloading table
   */
  public synchronized ArrayList<ConversionJob> getDownloading() {
    // Reads the downloading table the same way getAll reads table_files, returning a new, possibly
    // empty list.
    ArrayList<ConversionJob> listFiles = new ArrayList<ConversionJob>();
    if (!isEmpty("table_files_downloading")) {
      Cursor c = getWritableDatabase().rawQuery("SELECT * FROM table_files_downloading", null);
      c.moveToFirst();
      while (!c.isAfterLast()) {
        ConversionJob file = new ConversionJob();
        file.setFileName(c.getString(c.getColumnIndex("file_name")));
        file.setFileDate(c.getString(c.getColumnIndex("file_date")));
        file.setFileSize(c.getInt(c.getColumnIndex("file_size")));
        file.setFilePath(c.getString(c.getColumnIndex("file_path")));
        file.setStatus(c.getInt(c.getColumnIndex("file_status")));
        file.setJobId(c.getString(c.getColumnIndex("job_id")));
        file.setFileUrl(c.getString(c.getColumnIndex("file_url")));
        file.setConversionStatus(c.getString(c.getColumnIndex("conversion_status")));
        file.setFileDateInMillis(c.getLong(c.getColumnIndex("file_date_in_millis")));
        file.setUploadStartedAt(c.getLong(c.getColumnIndex("upload_started_at")));
        file.setConversionStartedAt(c.getLong(c.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(c.getLong(c.getColumnIndex("download_started_at")));
        file.setTaskId(c.getString(c.getColumnIndex("task_id")));
        file.setDocumentId(c.getString(c.getColumnIndex("document_id")));
        file.setIpAddress(c.getString(c.getColumnIndex("ip_address")));
        file.setPageNumbers(c.getString(c.getColumnIndex("page_numbers")));
        listFiles.add(file);
        c.moveToNext();
      }
      c.close();
    }
    return listFiles;
  }

  /**
   * add files to table_files_downloading table
   */
  public synchronized void addDownloading(ConversionJob file) {
    // Appends the job to the downloading table without a duplicate check. It does not remove the
    // job from the processing or uploading tables.
    if (file != null) {
      ContentValues value = new ContentValues();
      value.put("file_name", file.getFileName());
      value.put("file_size", file.getFileSize());
      value.put("file_status", file.getStatus());
      value.put("file_date", file.getFileDate());
      value.put("job_id", file.getJobId());
      value.put("file_path", file.getFilePath());
      value.put("conversion_status", file.getConversionStatus());
      value.put("file_url", file.getFileUrl());
      value.put("file_date_in_millis", file.getFileDateInMillis());
      value.put("upload_started_at", file.getUploadStartedAt());
      value.put("conversion_started_at", file.getConversionStartedAt());
      value.put("download_started_at", file.getDownloadStartedAt());
      value.put("task_id", file.getTaskId());
      value.put("document_id", file.getDocumentId());
      value.put("ip_address", file.getIpAddress());
      value.put("page_numbers", file.getPageNumbers());

      getWritableDatabase().insert("table_files_downloading", null, value);
    }
  }

  /**
   * delete files from table_files_downloading table
   */
  public synchronized void removeDownloadingByJobId(ConversionJob file) {
    // Deletes every downloading row with that job_id, leaving the other three tables untouched.
    if (file != null) {
      String where = "job_id = ?";
      String[] args = { file.getJobId() };
      getWritableDatabase().delete("table_files_downloading", where, args);
    }
  }

}
