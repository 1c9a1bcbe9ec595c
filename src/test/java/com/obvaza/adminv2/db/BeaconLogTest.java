/*
 * Exercises the beacon log table through its DAO the way the venue screens use it. Rows are
 * inserted as pending with upload flag "0" and then flipped to "1" one at a time. Uploaded rows
 * dated before a cutoff are then deleted. Every DAO call runs on a separate single-thread executor
 * while the test blocks on the result, because Room by default refuses queries on the main thread.
 */
package com.obvaza.adminv2.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The venue beacon log as the venue screens keep it: Room on a worker thread. */
@RunWith(RobolectricTestRunner.class)
public class BeaconLogTest {

    /**
     * Submits the work to a new single-thread executor and waits for it to finish. An exception
     * thrown inside the work reaches the caller wrapped in an ExecutionException.
     */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Builds a pending row (upload "0") for admin 7 at venue 1. Only the beacon id and the date
     * vary between rows.
     */
    private static BeaconRecord record(String beacon, String date) {
        BeaconRecord r = new BeaconRecord();
        r.setAdminId("7");
        r.setBeaconId(beacon);
        r.setVenueName("Hall A");
        r.setVenueId("1");
        r.setDate(date);
        r.setTime("09:15");
        r.setUpload("0");
        return r;
    }

    @Test
    public void pendingRowsAreUploadedThenOldUploadedRowsDeleted() throws Exception {
        BeaconDao dao = AppDatabaseHolder.getInstance(RuntimeEnvironment.getApplication())
                .getDatabase().getBeaconDao();
        List<BeaconRecord> pending = offMain(() -> {
            // Empties every table inside the same worker call, so rows already in the database
            // cannot change the counts checked below.
            AppDatabaseHolder.getInstance(RuntimeEnvironment.getApplication()).getDatabase().clearAllTables();
            dao.insert(record("b-old", "2026-12-10"));
            dao.insert(record("b-new", "2026-12-12"));
            return dao.findByUpload("0");
        });
        assertEquals(2, pending.size());
        // The test requires findByUpload to return b-old, the earlier-dated and first-inserted
        // row, ahead of b-new.
        assertEquals("b-old", pending.get(0).getBeaconId());

        List<BeaconRecord> uploaded = offMain(() -> {
            // Each pending row is updated in place with flag "1". None may stay pending, which the
            // next check confirms.
            for (BeaconRecord r : dao.findByUpload("0")) {
                r.setUpload("1");
                dao.update(r);
            }
            return dao.findByUpload("1");
        });
        assertEquals(0, offMain(() -> dao.findByUpload("0")).size());
        assertEquals(2, uploaded.size());

        List<BeaconRecord> left = offMain(() -> {
            // Dates are plain yyyy-MM-dd strings. With cutoff "2026-12-12", only "2026-12-10" lies
            // before it, so b-old is deleted and b-new, dated on the cutoff itself, remains.
            dao.deleteByUploadAndDateBefore("1", "2026-12-12");
            return dao.findByUpload("1");
        });
        assertEquals(1, left.size());
        assertEquals("b-new", left.get(0).getBeaconId());
    }
}
