/*
 * Holds one institute's settings as Gson reads them. Every value is kept as a String under its
 * @SerializedName key, and the class is Serializable.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InstituteInfo implements Serializable {
    @SerializedName("OskRsj")
    public String collegeId;
    @SerializedName("sYhRts")
    public String instituteId;
    @SerializedName("EfvRtY")
    public String url;
    @SerializedName("DuJniW")
    public String dbName;
    @SerializedName("AsptoMz")
    public String imageFlag;

    @SerializedName("Lsxsid")
    public String instName;

    @SerializedName("MaWoSa")
    public String bluetooth;

    @SerializedName("MsQsMs")
    public String question;

    @SerializedName("MsPsTwS")
    public String password;

    @SerializedName("gHzTrZ")
    public String other;

    @Override
    public String toString() {
        // Writes every field into one line, password included. imageFlag is the only value printed
        // without quotes, and null fields appear as the word null.
        return "InsitituteDao{" +
                "collegeId='" + collegeId + '\'' +
                ", Id='" + instituteId + '\'' +
                ", url='" + url + '\'' +
                ", dbName='" + dbName + '\'' +
                ", imageFlag=" + imageFlag +
                ", instName='" + instName + '\'' +
                ", bluetooth='" + bluetooth + '\'' +
                ", question='" + question + '\'' +
                ", password='" + password + '\'' +
                ", other='" + other + '\'' +
                '}';
    }
}
