/*
 * Gson target for a subject timetable: a total plus entries with teacher, room, period, code, id,
 * name, day and time. These entries can also be built directly through SubjectEntry's constructor.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SubjectListResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<SubjectEntry> subjects;

    public static class SubjectEntry implements Serializable {

        @SerializedName("OcvAec")
        public String teacher;
        @SerializedName("TyBsYs")
        public String room;

        /**
         * Prints the arguments to standard output, then stores recCount as subjectId. nameHindi
         * and planCount are accepted but kept nowhere. The parameter order differs from the field
         * order, so callers must pass arguments in exactly the order listed.
         */
        public SubjectEntry(String teacher, String room, String period, String code, String time, String day, String name, String nameHindi, String recCount, String planCount) {

            System.out.println("kkkkk" + teacher + room + period + code + time + day + name + nameHindi + recCount);
            this.subjectId = recCount;
            this.name = name;
            this.code = code;
            this.teacher = teacher;
            this.room = room;
            this.period = period;
            this.day = day;
            this.time = time;
        }

        @SerializedName("UdnsTa")
        public String period;
        @SerializedName("OpAcBk")
        public String code;
        @SerializedName("OwVcy")
        public String subjectId;
        @SerializedName("KisBae")
        public String name;
        @SerializedName("IcVwXZ")
        public String day;
        @SerializedName("MxIsxR")
        public String time;
    }
}
