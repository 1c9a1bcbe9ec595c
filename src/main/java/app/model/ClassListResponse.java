/*
 * Gson target for a page of classes: a total plus a list of classes, each with an id, name and
 * teacher name, matched by the keys in @SerializedName.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassListResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<ClassItem> classes;

    public class ClassItem implements Serializable {

        @SerializedName("LodTvA")
        public String classId;

        @SerializedName("KiVwXc")
        public String className;

        @SerializedName("KisWmd")
        public String teacherName;
    }
}
