/*
 * Carries one BeaconTable row between the DAO and its callers: an int id and seven strings, each
 * reached only through its getter and setter. No values are checked, so any string may be null. It
 * is Serializable, so a whole record can be passed wherever Java serialization is used.
 */
package com.obvaza.adminv2.db;

import java.io.Serializable;

public class BeaconRecord implements Serializable {
    /**
     * An id of 0 tells the insert to let the database assign the id, and the assigned value is not
     * written back here.
     */
    private int id;

    private String adminId;

    public String getAdminId() {
        return adminId;
    }

    public void setId(int id) {
        this.id = id;
    }
    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }
    private String beaconId;

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    private String venueName;
    private String venueId;
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private String date;
    private String time;
    public int getId() {
        return id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }
    private String upload;
    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getUpload() {
        return upload;
    }
    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }
    public String getVenueId() {
        return venueId;
    }
    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }
    public String getVenueName() {
        return venueName;
    }
}
