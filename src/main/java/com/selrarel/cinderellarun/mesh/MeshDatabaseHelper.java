/*
 * Opens a database file by name at schema version 1 with no cursor factory. onCreate only logs and
 * onUpgrade does nothing, so no tables are created here; they come from the file openDatabase
 * copies.
 */
package com.selrarel.cinderellarun.mesh;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class MeshDatabaseHelper extends SQLiteOpenHelper {
    public MeshDatabaseHelper(Context context, String database) {
        super(context, database, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("MeshLoader", "On create Called:" + db.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
