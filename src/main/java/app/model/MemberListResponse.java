/*
 * Gson target for a member list: a total plus records of name, phone and email, each filled by
 * matching the JSON keys in @SerializedName. Keys missing from the JSON leave their fields null.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MemberListResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<MemberRecord> members;

    public class MemberRecord implements Serializable {

        @SerializedName("GynWdK")
        public String name;

        @SerializedName("KoiDrQ")
        public String phone;

        @SerializedName("PloQFX")
        public String email;
    }
}
