/*
 * Tests CommonDaoImpl, built with no arguments, against the mediacenter.db file in the working
 * directory, which deleteDatabase removes after each test. One test runs each call once in order.
 * The other makes three calls throw SQLException and checks that an insert still succeeds after
 * each one.
 */
package com.dortenia.mediacenter.common.database.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.common.database.RowCallback;
import com.dortenia.mediacenter.common.database.SQLBuilder;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class CommonDaoImplTest {

    @After
    public void deleteDatabase() {
        // the file jdbc.properties names, relative to the working directory
        new File("mediacenter.db").delete();
    }

    @Test
    public void runsThroughSessionSettings() throws Exception {
        CommonDaoImpl dao = new CommonDaoImpl();
        // Dropped first in case the file was left behind by an aborted run, so isExistTable starts
        // false.
        dao.execSQL("DROP TABLE IF EXISTS share");
        assertFalse(dao.isExistTable("share"));
        dao.execSQL("CREATE TABLE share (id INTEGER PRIMARY KEY, title TEXT)");
        assertTrue(dao.isExistTable("share"));
        assertEquals(2, dao.getColumnCount("share"));
        String insert = "INSERT INTO share (title) VALUES (?)";
        assertArrayEquals(new int[] {1, 1}, dao.batchUpdate(Arrays.asList(new SQLBuilder(insert, null, "a"),
                new SQLBuilder(insert, null, "b"))));
        // Row 2 holds b, so renaming it gives the c in the final listing.
        assertTrue(dao.update("UPDATE share SET title = ? WHERE id = ?", new Object[] {"c", 2}));
        // No row has id 9; zero rows changed makes delete return false.
        assertFalse(dao.delete("DELETE FROM share WHERE id = ?", new Object[] {9}));
        assertEquals("[{id=1, title=a}, {id=2, title=c}]", dao.query("SELECT * FROM share ORDER BY id").toString());
    }

    @Test
    public void aFailedCallLeavesTheDatabaseWritable() throws Exception {
        CommonDaoImpl dao = new CommonDaoImpl();
        dao.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY)");
        String insert = "INSERT INTO t VALUES (?)";
        // Asks for a column the SELECT does not return, so mapping the first row throws.
        RowCallback<ResultSet, String> missing = rs -> rs.getString("missing");
        // The second array repeats id 1, so the batch breaks the primary key.
        assertThrows(SQLException.class, () -> dao.batchUpdate(insert, Arrays.asList(new Object[] {1}, new Object[] {1})));
        assertTrue(dao.insert(insert, new Object[] {2}));
        assertThrows(SQLException.class, () -> dao.query("SELECT id FROM t", missing));
        assertTrue(dao.insert(insert, new Object[] {3}));
        // The parameterised query path must fail and recover in the same way.
        assertThrows(SQLException.class, () -> dao.query("SELECT id FROM t WHERE id > ?", new Object[] {0}, missing));
        assertTrue(dao.insert(insert, new Object[] {4}));
        // the failed batch wrote nothing
        assertEquals("[{c=3}]", dao.query("SELECT count(*) AS c FROM t").toString());
    }
}
