/*
 * Gson target for a class's students: one full list plus four more lists, each under its own key,
 * all made of StudentRecord. Any list whose key is missing from the JSON stays null.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import com.obvaza.adminv2.arsenal.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class StudentListResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<StudentRecord> students;

    @SerializedName("ExtYak")
    public ArrayList<StudentRecord> absentStudents;

    @SerializedName("NgtNrm")
    public ArrayList<StudentRecord> presentStudents;

    @SerializedName("NgtEtr")
    public ArrayList<StudentRecord> lateStudents;

    @SerializedName("NgtHli")
    public ArrayList<StudentRecord> leaveStudents;

    /**
     * Every value is kept as a String exactly as the JSON gives it, including the status and the
     * id.
     */
    public class StudentRecord implements Serializable {

        @SerializedName("KimAeX")
        public String name;

        @SerializedName("LodmQB")
        public String rollNumber;

        @SerializedName("KatvWa")
        public String fatherName;

        @SerializedName("OmAvRX")
        public String mobile;

        @SerializedName("GunTar")
        public String statusCode;

        @SerializedName("HenArT")
        public String photo;

        @SerializedName("JusRvA")
        public String gender;

        @SerializedName("LoAnDaN")
        public String dob;

        @SerializedName("LoAnDaT")
        public String address;

        @SerializedName("AtenUst")
        public String email;

        @SerializedName("ImsRvQ")
        public String studentId;

        /**
         * Passes statusCode through Utils.nullToZero and turns whatever comes back into text with
         * String.valueOf.
         */
        public String getStatusText() {
            return String.valueOf(Utils.nullToZero(statusCode));
        }
    }
}
