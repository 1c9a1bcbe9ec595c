/*
 * Holds the parsed reply of the per-month attendance request: a numeric status and a list of day
 * records, all kept as strings. StudentAttendanceList shows the list only when status is 1.
 */
package com.obvaza.adminv2.proviewattendance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendanceResponse implements Serializable {

    @SerializedName("KsaxZm")
    public  int status;
    @SerializedName("ksArat")
    public ArrayList<AttendanceRecord> records;

    /**
     * A non-static inner class. In StudentAttendanceList, kind picks the row branch ("1", "2", "3"
     * or other) and lateFlag is compared with "1" or "0".
     */
    public class AttendanceRecord implements Serializable{

        @SerializedName("PodmUA")
        public String typeOther;
        @SerializedName("GeNusV")
        public String type;
        @SerializedName("MsTvAr")
        public String status;
        @SerializedName("OBnzRsQ")
        public String date;
        @SerializedName("lateflag")
        public String lateFlag;
        @SerializedName("AHH")
        public String avgHours;
        @SerializedName("AMM")
        public String avgMinutes;
        @SerializedName("HH")
        public String hours;
        @SerializedName("MM")
        public String minutes;

        @SerializedName("JkIsNw")
        public String kind;
    }
}
