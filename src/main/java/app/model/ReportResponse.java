/*
 * Gson target for a report page: a total plus entries holding a person's name, roll number, user
 * id, picture, type and timestamp. ReportEntry is a static nested class, so it can also be built
 * directly through its constructor.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ReportResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<ReportEntry> reports;

    public static class ReportEntry implements Serializable {

        @SerializedName("NsnHwX")
        public String name;

        @SerializedName("RsmHsTs")
        public String rollNumber;

        @SerializedName("UnfTsB")
        public String userId;

        @SerializedName("PgTsmV")
        public String pic;

        @SerializedName("KisTaL")
        public String type;

        @SerializedName("TdhYs")
        public String timestamp;

        /**
         * Compares type as text, so "2" matches but " 2" or "02" do not. A null type throws
         * NullPointerException, as it does in the other two checks.
         */
        public boolean isTypeTwo() {
            return type.equals("2");
        }

        public boolean isTypeThree() {
            return type.equals("3");
        }

        public boolean isTypeOne() {
            return type.equals("1");
        }

        @SerializedName("HsEwsO")
        public String nameHindi;

        public String recordId;

        @Override
        public String toString() {
            return "Data{" +
                    "name='" + name + '\'' +
                    ", rollNumber='" + rollNumber + '\'' +
                    ", userId='" + userId + '\'' +
                    ", pic='" + pic + '\'' +
                    ", type='" + type + '\'' +
                    ", timestamp='" + timestamp + '\'' +
                    ", nameHindi='" + nameHindi + '\'' +
                    ", id='" + recordId + '\'' +
                    '}';
        }

        /**
         * Sets every field except nameHindi, which stays null until Gson or a caller fills it.
         */
        public ReportEntry(String name, String rollNumber, String userId, String pic, String type, String timestamp, String id) {
            this.name = name;
            this.rollNumber = rollNumber;
            this.userId = userId;
            this.pic = pic;
            this.type = type;
            this.timestamp = timestamp;
            this.recordId = id;
        }
    }
}
