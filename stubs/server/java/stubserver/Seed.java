// Stand-in for the institute's server: the seed data (seed.json) it serves, read by Gson.
package stubserver;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Seed data of one institute: users, venues, classes, students and questions. */
class Seed {
    Institute institute;
    String appVersion;
    List<String> holidays = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Venue> venues = new ArrayList<>();
    List<Clazz> classes = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    List<Question> questions = new ArrayList<>();

    static class Institute {
        String code, collegeId, instituteId, dbName, name, imageFlag, bluetooth, question, password, other;
    }

    static class User {
        String id, name, mobile, email, password, code, status, address, city, photo, pincode;
    }

    static class Venue {
        String id, name, beacons;
    }

    /** A class; without date it meets on each of days, with date ("yyyy-MM-dd") only that day (an extra class). */
    static class Clazz {
        String id, name, venue, professor, start, end, type, shift, beacons, date;
        List<String> days = new ArrayList<>();

        boolean night() {
            return "5".equals(type) || "6".equals(type);
        }

        boolean meets(String on) {
            return date == null ? days.contains(dayOf(on)) : date.equals(on);
        }
    }

    static class Student {
        String id, name, roll, photo, type, nameHindi, enrolled;
        List<String> classes = new ArrayList<>();
    }

    static class Question {
        int id, timeOut;
        String genre, english;
        @SerializedName("native")
        String nativeText;
        List<Option> options = new ArrayList<>();
    }

    static class Option {
        String english;
        @SerializedName("native")
        String nativeText;
        boolean correct;
    }

    User userByMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userById(String id) {
        for (User u : users) if (u.id.equals(id) || u.email.equalsIgnoreCase(String.valueOf(id))) return u;
        return null;
    }

    Venue venue(String id) {
        for (Venue v : venues) if (v.id.equals(id)) return v;
        return null;
    }

    Clazz clazz(String id) {
        for (Clazz c : classes) if (c.id.equals(id)) return c;
        return null;
    }

    Student student(String id) {
        for (Student s : students) if (s.id.equals(id)) return s;
        return null;
    }

    /** The English weekday name of a "yyyy-MM-dd" date, as in days ("Monday"). */
    static String dayOf(String date) {
        return LocalDate.parse(date).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    List<Student> studentsOf(String classId) {
        List<Student> list = new ArrayList<>();
        for (Student s : students) if (s.classes.contains(classId)) list.add(s);
        return list;
    }
}
