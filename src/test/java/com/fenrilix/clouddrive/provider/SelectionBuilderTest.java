/*
 * Tests SelectionBuilder against a three-row in-memory SQLite table. Where clauses and their
 * arguments combine in order, and an empty or null clause adds nothing. The same builder drives
 * query, update and delete.
 */
package com.fenrilix.clouddrive.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {
    private SQLiteDatabase db;

    @Before
    public void createTable() {
        // A null path gives an in-memory database, which is discarded when it is closed.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (name TEXT, kind INTEGER, parent TEXT)");
        insert("a", 1, "p1");
        insert("b", 1, "p2");
        insert("c", 2, "p1");
    }

    @After
    public void close() {
        db.close();
    }

    private void insert(String name, int kind, String parent) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("kind", kind);
        values.put("parent", parent);
        db.insert("t", null, values);
    }

    private String names(SelectionBuilder builder, String orderBy) {
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = builder.query(db, new String[]{"name"}, orderBy)) {
            while (cursor.moveToNext()) {
                result.append(cursor.getString(0));
            }
        }
        return result.toString();
    }

    @Test
    public void clausesAreJoinedWithTheirArgumentsInOrder() {
        // Rows are a(1,p1), b(1,p2) and c(2,p1): parent=p1 keeps a and c, and kind=1 or name=zzz
        // then keeps only a. The null clause between them must add nothing and must not shift the
        // arguments.
        SelectionBuilder builder = new SelectionBuilder().table("t")
                .where("parent=?", "p1")
                .where(null, (String[]) null)
                .where("kind=? OR name=?", "1", "zzz");
        assertEquals("a", names(builder, "name"));
    }

    @Test
    public void noSelectionReachesEveryRowAndTheOrderMayCarryALimit() {
        // The empty selection matches all three rows; the order text ends in LIMIT 1, so only the
        // last name in descending order, c, comes back.
        assertEquals("c", names(new SelectionBuilder().table("t").where("", new String[0]), "name DESC LIMIT 1"));

        ContentValues values = new ContentValues();
        values.put("kind", 9);
        // a and c have parent p1, so both get kind 9; deleting kind 9 then leaves only b.
        assertEquals(2, new SelectionBuilder().table("t").where("parent=?", "p1").update(db, values));
        assertEquals(2, new SelectionBuilder().table("t").where("kind=?", "9").delete(db));
        assertEquals("b", names(new SelectionBuilder().table("t"), null));
    }
}
