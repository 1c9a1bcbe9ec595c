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


    @Override
    public String toString() {
        return String.format("[ Mac: %s, Uuid: %s, Major: %s, Minor: %s ]", mac, uuid, major,
                minor);
    }


}
