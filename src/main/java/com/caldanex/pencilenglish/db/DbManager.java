/*
 * Stores courses and their media download records in a SQLite database with two tables: course,
 * keyed by tid, and media, keyed by id and linked to a course by the course name text. A single
 * instance is created lazily with IApplication's instance as context, so IApplication must have
 * run onCreate first. Public methods are synchronized on that instance, so callers on different
 * threads run one at a time, and every query goes through one of two private mappers that turn
 * rows into entity objects.
 */
package com.caldanex.pencilenglish.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class DbManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "download.db";
    /**
     * Raising this version makes onUpgrade drop both tables and recreate them, losing every stored
     * course and media row.
     */
    private static final int DB_VERSION = 1;
    private static final String COURSE = "course";
    private static final String MEDIA = "media";

    private static DbManager mInstance;

    private DbManager() {
        super(IApplication.getInstance(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbManager getInstance() {
        if (mInstance == null) {
            mInstance = new DbManager();
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the strings used in the ContentValues and in the cursor
        // lookups below; getColumnIndexOrThrow throws if a name is changed on one side only.
        db.execSQL("CREATE TABLE " + COURSE + " (tid INTEGER PRIMARY KEY, name TEXT, img_url TEXT)");
        db.execSQL("CREATE TABLE " + MEDIA + " (id INTEGER PRIMARY KEY, name TEXT, url TEXT, course_name TEXT,"
                + " status TEXT, current_length INTEGER, total_length INTEGER, time TEXT, encrypt INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + COURSE);
        db.execSQL("DROP TABLE IF EXISTS " + MEDIA);
        onCreate(db);
    }

    /**
     * tid arrives as text and is bound as a string; the integer affinity of the key column makes
     * SQLite compare "5" numerically with 5.
     */
    public synchronized List<CourseEntity> queryCourseById(String tid) {
        return queryCourses("tid = ?", new String[]{tid});
    }

    public synchronized List<CourseEntity> queryAllCourse() {
        return queryCourses(null, null);
    }

    public synchronized void insertCourse(CourseEntity course) {
        ContentValues values = new ContentValues();
        values.put("tid", course.getTid());
        values.put("name", course.getName());
        values.put("img_url", course.getImgUrl());
        // CONFLICT_REPLACE makes this an upsert: inserting a course whose tid already exists
        // replaces that row instead of failing.
        getWritableDatabase().insertWithOnConflict(COURSE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null tid becomes the text "null", which matches no row, so nothing is deleted.
     */
    public synchronized void deleteCourse(Long tid) {
        getWritableDatabase().delete(COURSE, "tid = ?", new String[]{String.valueOf(tid)});
    }

    public synchronized List<MediaEntity> queryMediaById(int aid) {
        return queryMedia("id = ?", new String[]{String.valueOf(aid)});
    }

    public synchronized List<MediaEntity> queryAllMedia() {
        return queryMedia(null, null);
    }

    /**
     * These two queries split one course's rows by whether status equals the name of completed, so
     * the same course name gives the downloaded page and the not-downloaded page.
     */
    public synchronized List<MediaEntity> queryDownloadedMedia(String courseName) {
        return queryMedia("course_name = ? AND status = ?",
                new String[]{courseName, MediaEntity.DownloadStatus.completed.name()});
    }

    public synchronized List<MediaEntity> queryNotDownloadedMedia(String courseName) {
        return queryMedia("course_name = ? AND status != ?",
                new String[]{courseName, MediaEntity.DownloadStatus.completed.name()});
    }

    public synchronized void insertMedia(MediaEntity media) {
        ContentValues values = new ContentValues();
        values.put("id", media.getId());
        values.put("name", media.getName());
        values.put("url", media.getUrl());
        values.put("course_name", media.getCourseName());
        // The enum is stored by its name and queryMedia reads it back with valueOf, so renaming a
        // DownloadStatus constant stops existing rows from loading.
        values.put("status", media.status.name());
        values.put("current_length", media.getCurrentLength());
        values.put("total_length", media.getTotalLength());
        values.put("time", media.getTime());
        // SQLite has no boolean type, so encrypt is stored as 1 or 0 and read back as true for any
        // non-zero value.
        values.put("encrypt", media.getEncrypt() ? 1 : 0);
        // Replace on id keeps one row per media: writing the same id again overwrites its status
        // and progress.
        getWritableDatabase().insertWithOnConflict(MEDIA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteMedia(Long id) {
        getWritableDatabase().delete(MEDIA, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Empties both tables but keeps the tables themselves.
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(COURSE, null, null);
        db.delete(MEDIA, null, null);
    }

    private List<CourseEntity> queryCourses(String selection, String[] args) {
        List<CourseEntity> list = new ArrayList<>();
        // Rows come back ordered by tid ascending, and a null selection returns every row.
        Cursor cursor = getReadableDatabase().query(COURSE, null, selection, args, null, null, "tid");
        try {
            while (cursor.moveToNext()) {
                CourseEntity course = new CourseEntity();
                course.setTid(cursor.getLong(cursor.getColumnIndexOrThrow("tid")));
                course.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                course.setImgUrl(cursor.getString(cursor.getColumnIndexOrThrow("img_url")));
                list.add(course);
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws in the
            // middle of the loop.
            cursor.close();
        }
        return list;
    }

    private List<MediaEntity> queryMedia(String selection, String[] args) {
        List<MediaEntity> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(MEDIA, null, selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                MediaEntity media = new MediaEntity();
                media.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                media.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                media.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                media.setCourseName(cursor.getString(cursor.getColumnIndexOrThrow("course_name")));
                // valueOf throws IllegalArgumentException for text that names no constant, and
                // NullPointerException when the column is NULL.
                media.status = MediaEntity.DownloadStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status")));
                media.setCurrentLength(cursor.getInt(cursor.getColumnIndexOrThrow("current_length")));
                media.setTotalLength(cursor.getInt(cursor.getColumnIndexOrThrow("total_length")));
                media.setTime(cursor.getString(cursor.getColumnIndexOrThrow("time")));
                media.setEncrypt(cursor.getInt(cursor.getColumnIndexOrThrow("encrypt")) != 0);
                list.add(media);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
