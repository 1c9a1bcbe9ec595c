/*
 * Plain holder for one student's profile, with integer ids and counts and String personal details.
 * The values can be reached through the public fields or through the accessors. Unlike the
 * response models beside it, it has no Gson keys and is not Serializable.
 */
package app.model;

public class StudentProfile {

    /**
     * Ints start at 0, so an id or count that was never set reads as 0 and cannot be told apart
     * from a real 0.
     */
    public int userId, classId, schoolId, grade, section, age, year, total, attendance, yearId;
    /**
     * Strings stay null until they are set.
     */
    public String remarks, firstName, lastName, email, phone, address, fatherName, motherName, gender, dob, photoUrl, status;

    public String getRemarks() {
        return remarks;
    }

    // Does nothing; the year is left unchanged.
    public void resetYear(int year) {

    }

    /**
     * Use this method, not resetYear, to change year.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * status has a getter but no setter, so it can only be written by assigning the public field.
     */
    public String getStatus() {
        return status;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setAttendance(int attendance) {
        this.attendance = attendance;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getYear() {
        return year;
    }

    /**
     * yearId also has no setter, and it stays 0 unless the field is assigned directly.
     */
    public int getYearId() {
        return yearId;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public int getGrade() {
        return grade;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getSection() {
        return section;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    /**
     * attendance and total are separate ints: nothing here keeps attendance within total or works
     * out one from the other.
     */
    public int getAttendance() {
        return attendance;
    }

    public int getAge() {
        return age;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public int getClassId() {
        return classId;
    }

    public int getUserId() {
        return userId;
    }

    public int getTotal() {
        return total;
    }

    /**
     * First and last names are stored separately and no method joins them, so the caller must
     * build a full display name.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
