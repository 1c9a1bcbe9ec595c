package app.beacon;

import java.io.Serializable;

/**
 * It represents a beacon item
 */
public class Beacon implements Serializable {

    private String mac = "";
    /**
     * Unique id txt
     */
    private String uuid = "";
    private String major = "";
    private String minor = "";

    /**
     * Package-private, so only code in app.beacon creates beacons. The arguments replace the
     * empty-string defaults as given.
     */
    Beacon(String mac, String uuid, String major, String minor) {
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {

        return minor;
    }

    public String getUuid()
    {

        return uuid;
    }

    /**
     * True when this beacon's uuid, major and minor stand at one position of the three
     * comma-separated lists, so values of different listed beacons never match together.
     */
    public boolean isIn(String uuids, String majors, String minors) {
        // split(",") drops trailing empty entries. The three lists are matched by index, so "a,b"
        // / "1,2" / "7" only checks a/1/7.
        String[] u = uuids.split(","), ma = majors.split(","), mi = minors.split(",");
        // Entries past the shortest list are never compared.
        for (int i = 0; i < Math.min(u.length, Math.min(ma.length, mi.length)); i++)
            if (uuid.equals(u[i]) && major.equals(ma[i]) && minor.equals(mi[i])) return true;
        return false;
    }

    @Override
    public String toString() {
        return String.format("[ Mac: %s, Uuid: %s, Major: %s, Minor: %s ]", mac, uuid, major,
                minor);
    }


}
