package app.model;

/**
 * A row of table newattendance, fields in its column order (id1, user_id, class_id, ins_id, date, time,
 * image, score, match_flag, report, update_id, remark, becon_id, status, lf, let, lon, adds, td, ct, uf).
 * In the min/max queries inTime and outTime hold the first and last time and sessionStatus the status.
 * The 2-value form holds the present and other counts of a class.
 */
public class AttendanceRecord {
    public String id, userId, classId, date, inTime, outTime, latitude, longitude, address, deviceId, remarks,
            attendanceType, status, sessionStatus, imageName, matchScore, markedBy, timeSpent, scheduleId;
    /**
     * Set only by the 2-value constructor. Both stay null in the column form.
     */
    public String presentCount, otherCount;

    /**
     * The parameters are taken by position. insId and uploaded are accepted but not stored, and
     * presentCount and otherCount stay null.
     */
    public AttendanceRecord(String id, String userId, String classId, String insId, String date, String inTime,
                            String outTime, String latitude, String longitude, String address, String deviceId,
                            String remarks, String attendanceType, String status, String sessionStatus,
                            String imageName, String matchScore, String markedBy, String timeSpent,
                            String scheduleId, String uploaded) {
        this.id = id;
        this.userId = userId;
        this.classId = classId;
        this.date = date;
        this.inTime = inTime;
        this.outTime = outTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.deviceId = deviceId;
        this.remarks = remarks;
        this.attendanceType = attendanceType;
        this.status = status;
        this.sessionStatus = sessionStatus;
        this.imageName = imageName;
        this.matchScore = matchScore;
        this.markedBy = markedBy;
        this.timeSpent = timeSpent;
        this.scheduleId = scheduleId;
    }

    /**
     * In the count form, every column field stays null.
     */
    public AttendanceRecord(String presentCount, String otherCount) {
        this.presentCount = presentCount;
        this.otherCount = otherCount;
    }
}
