/*
 * Checks that the app's database opens with its expected tables at version 11.
 */
package com.talrovik.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovik.AppTest;
import com.talrovik.app.TalrovikApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DatabaseHandlerTest extends AppTest {

    @Test
    public void theAppOpensTheDatabaseWithItsTables() {
        SQLiteDatabase db = TalrovikApp.getDBConnection();
        // Lists the app's own tables, skipping SQLite's internal ones and android_metadata.
        // Ordering by name makes the result comparable with the sorted list below.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'"
                + " and name not like 'sqlite_%' and name != 'android_metadata' order by name", null);
        List<String> tables = new ArrayList<String>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(Arrays.asList("badges", "last_private_message", "likes", "news", "private_message",
                "profile_photos", "revisions"), tables);
        assertEquals(11, db.getVersion());
    }
}
