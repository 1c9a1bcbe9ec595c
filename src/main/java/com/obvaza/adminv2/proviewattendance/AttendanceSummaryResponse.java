/*
 * Holds a status and a list of summary items whose fields all arrive as JSON strings. The three
 * kind checks compare kind with "1", "2" and "3", so any other kind makes all three false.
 */
package com.obvaza.adminv2.proviewattendance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendanceSummaryResponse implements Serializable {

    @SerializedName("KsaxZm")
    public  int status;
    @SerializedName("ksArat")
    public ArrayList<SummaryItem> items;

    public static class SummaryItem implements Serializable{
        @SerializedName("KisTaL")
        public String kind;
        @SerializedName("UnfTsB")
        public String detail;
        @SerializedName("RsmHsTs")
        public String code;
        @SerializedName("PgTsmV")
        public String date;
        @SerializedName("NsnHwX")
        public String subject;
        @SerializedName("OdtBsr")
        public String startTime;
        @SerializedName("KisRbA")
        public String endTime;
        @SerializedName("LMxeAx")
        public String remarks;

        //Kind=2
        public boolean isKindTwo(){
            // Calls equals on the field, so an item whose JSON lacked the kind key, leaving kind
            // null, throws NullPointerException in each of the three checks.
            return this.kind.equals("2");
        }

        //Kind=3
        public boolean isKindThree(){
            return this.kind.equals("3");
        }

        //kind=1
        public boolean isKindOne(){
            return this.kind.equals("1");
        }
    }
}
