package net.pelbetro.ntobeplayer.video;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The video player's store: one row per file in sample_hls_db with its path (data0), position in
 * ms (data1), subtitle encoding index (data2) and subtitle language index (data3).
 */
public class IDBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ntobeplayer_video.db";
    private static final int DB_VERSION = 1;

    public SQLiteDatabase myDataBase;

    public IDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void openDataBase() {
        myDataBase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sample_hls_db (_id INTEGER PRIMARY KEY AUTOINCREMENT, data0 TEXT, data1 INTEGER, data2 INTEGER, data3 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
