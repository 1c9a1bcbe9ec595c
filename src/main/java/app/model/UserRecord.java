/*
 * Gson target for one user's contact details and address, with code and status kept as strings and
 * tested by helper methods.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserRecord implements Serializable {
    @SerializedName("OdMSwX")
    public String id;

    @SerializedName("KsoMaW")
    public String name;

    @SerializedName("JsWmcI")
    public String mobile;

    @SerializedName("KeVbYX")
    public String email;

    @SerializedName("LpoExN")
    public String address;

    @SerializedName("IsneSL")
    public String code;

    @SerializedName("DopmLT")
    public String city;

    @SerializedName("FdecKW")
    public String state;

    @SerializedName("JkdRnC")
    public String pincode;

    /**
     * Each of the four checks compares the string exactly, so "3" matches but "03" does not. A
     * null code or status throws NullPointerException.
     */
    public boolean isCodeThree() {
        return code.equals("3");
    }

    @SerializedName("XloEAE")
    public String status;

    public boolean isStatusOne() {
        return status.equals("1");
    }

    public boolean isStatusThree() {
        return status.equals("3");
    }

    public boolean isCodeFour() {
        return code.equals("4");
    }
}
