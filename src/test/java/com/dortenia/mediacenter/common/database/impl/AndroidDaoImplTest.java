/*
 * Robolectric tests of AndroidDaoImpl, each on its own named database file. The first runs raw SQL
 * through table checks, single inserts, map-shaped queries and both batch forms. It then links a
 * transfer and a byte range through TransferDao and TransferProgressDao built on the same DAO. The
 * second shares one DAO between a reader thread and the test thread and expects no query to come
 * back empty.
 */
package com.dortenia.mediacenter.common.database.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.common.database.SQLBuilder;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidDaoImplTest {

    @Test
    public void rowsAsMapsAndProgressRowsGoWithTheirTransfer() {
        AndroidDaoImpl dao = new AndroidDaoImpl(RuntimeEnvironment.getApplication(), "test.db");
        assertFalse(dao.isExistTable("dir"));
        // The test expects execSQL to return 1 for a successful CREATE TABLE.
        assertEquals(1, dao.execSQL("CREATE TABLE dir (id INTEGER PRIMARY KEY, title TEXT, size REAL)"));
        assertTrue(dao.isExistTable("dir"));
        assertEquals(3, dao.getColumnCount("dir"));
        // The apostrophe checks that the value is bound, not spliced into the SQL text; this first
        // row gets id 1.
        assertTrue(dao.insert("INSERT INTO dir (title, size) VALUES (?, ?)", new Object[] {"it's", 1.5}));
        // A missing table makes insert return false instead of throwing.
        assertFalse(dao.insert("INSERT INTO nowhere VALUES (1)", null));
        // Each row is a map from column name to value, printed in the order id, title, size.
        assertEquals("[{id=1, title=it's, size=1.5}]", dao.query("SELECT * FROM dir WHERE title = ?",
                new Object[] {"it's"}).toString());
        assertEquals("[{title=it's}]", dao.query(new SQLBuilder("SELECT title FROM dir WHERE id = ?",
                new DefaultCursorRowCallback(), 1)).toString());
        // Rows 2 and 3 are added, one count each; row 3's size is NULL.
        assertArrayEquals(new int[] {1, 1}, dao.batchUpdate("INSERT INTO dir (title, size) VALUES (?, ?)",
                Arrays.asList(new Object[] {"a", 2}, new Object[] {"b", null})));
        // The UPDATE sets size 3 on ids 2 and 3, so there is one entry of 2 rows.
        assertArrayEquals(new int[] {2}, dao.batchUpdate(Collections.singletonList(
                new SQLBuilder("UPDATE dir SET size = ? WHERE id > ?", null, 3, 1))));
        // a failing row leaves the whole batch unwritten
        assertNull(dao.batchUpdate("INSERT INTO dir (id) VALUES (?)",
                Arrays.asList(new Object[] {9}, new Object[] {1})));
        // 1.5, 3 and 3 exceed 1: the update replaced row 3's NULL, and the rejected batch added no
        // id 9.
        assertEquals("[{c=3}]", dao.query("SELECT count(*) AS c FROM dir WHERE size > 1").toString());

        TransferDao transfers = new TransferDao(dao);
        TransferProgressDao progressDao = new TransferProgressDao(dao);
        TransferItem item = new TransferItem();
        item.setTransferStatus(TransferStatus.WAITING);
        item.setTransferType(TransferType.DOWNLOAD);
        assertTrue(transfers.insert(item));
        TransferProgressItem part = new TransferProgressItem();
        part.setTransferId(item.getId());
        part.setStartPos(4096);
        part.setEndPos(8192);
        // currentPos is still 0 here, below startPos.
        assertTrue(progressDao.insert(part));
        TransferProgressItem stored = progressDao.query(item.getId()).get(0);
        // a current position below the start is stored as the start
        assertEquals(4096, stored.getCurrentPos());
        assertTrue(progressDao.updateCurrentPos(stored.getId(), 5000));
        // 5000 - 4096 = 904 bytes done.
        assertEquals(904, progressDao.query(item.getId()).get(0).getTransferSize());
        assertTrue(transfers.delete(item.getId()));
        // Deleting the transfer also removed its progress rows.
        assertTrue(progressDao.query(item.getId()).isEmpty());
    }

    @Test
    public void oneDaoServesTwoThreads() throws Exception {
        AndroidDaoImpl dao = new AndroidDaoImpl(RuntimeEnvironment.getApplication(), "threads.db");
        dao.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY)");
        AtomicInteger unanswered = new AtomicInteger();
        // count(*) always yields one row, so an empty result means a read failed while the main
        // thread was writing.
        Thread reader = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                if (dao.query("SELECT count(*) FROM t").isEmpty()) {
                    unanswered.incrementAndGet();
                }
            }
        });
        reader.start();
        for (int i = 0; i < 300; i++) {
            assertTrue(dao.insert("INSERT INTO t VALUES (?)", new Object[] {i}));
        }
        reader.join();
        assertEquals(0, unanswered.get());
        assertEquals("[{c=300}]", dao.query("SELECT count(*) AS c FROM t").toString());
    }
}
