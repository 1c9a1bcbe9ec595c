/*
 * Declares insert, update, lookup by upload value, and purge by upload value and earlier date.
 */
package com.obvaza.adminv2.db;

import java.util.List;

public interface BeaconDao {
    void insert(BeaconRecord beaconRecord);

    void update(BeaconRecord beaconRecord);

    List<BeaconRecord> findByUpload(String isUploaded);

    void deleteByUploadAndDateBefore(String isUploaded, String thisDate);
}
