/*
 * Creates and versions the SQLite file "texttable.db" that holds one "text" table of summary and
 * description rows, which the provider in this package opens through this helper.
 */
package kr.cylevia.bizcardrecognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TextDbHelper extends SQLiteOpenHelper {
    public TextDbHelper(Context context) {
        super(context, "texttable.db", null, 1);
    }

    /**
     * NOT NULL 제약 조건을 넣었습니다.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        final String SQL_CREATE_TEXT_TABLE = "CREATE TABLE " + "text" + "(" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "summary" +  " TEXT NOT NULL," +
                "description" + " TEXT NOT NULL" +
                ");";
        database.execSQL(SQL_CREATE_TEXT_TABLE) ;
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table and all its rows before onCreate rebuilds it, so no
        // data carries over.
        database.execSQL(" DROP TABLE IF EXISTS "+ "text");
        onCreate( database );
    }
}
