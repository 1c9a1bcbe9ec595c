// Stand-in for the institute's server: the "api/web" services, dispatched on service_type.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** The api/web services over the seed data and what the app has sent (kept in memory). */
class Web {
    private final Seed seed;
    private final Function<String, String> url;
    final List<JsonObject> attendance = new ArrayList<>();
    final List<JsonObject> beaconLogs = new ArrayList<>();
    final List<JsonObject> answers = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();

    Web(Seed seed, Function<String, String> url) {
        this.seed = seed;
        this.url = url;
    }

    JsonObject handle(JsonObject q) {
        switch (str(q, "service_type")) {
            case "V2HsAtNd": return store(q, "AyNvTV", attendance);
            case "Rgujh": return store(q, "asSDT", beaconLogs);
            case "feedback": feedback.add(q); return status(1);
            case "answer": answers.add(q); return status(1);
            case "venues": return venues(q);
            case "venue_classes": return venueClasses(q);
            case "prof_classes": return profClasses(q);
            case "class_sessions": return classSessions(q);
            case "roster": return roster(q);
            case "class_summary": return classSummary(q);
            case "student_summary": return studentSummary(q);
            case "month_attendance": return monthAttendance(q);
            case "class_search": return classSearch(q);
            case "student_search": return studentSearch(q);
            case "question": return question(q);
            default: return status(0);
        }
    }

    private JsonObject store(JsonObject q, String key, List<JsonObject> into) {
        JsonArray rows = q.has(key) && q.get(key).isJsonArray() ? q.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : rows) {
            if (e.isJsonObject() && !into.contains(e.getAsJsonObject())) into.add(e.getAsJsonObject());
        }
        return status(rows.size() > 0 ? 1 : 0);
    }

    private JsonObject venues(JsonObject q) {
        if (seed.userById(str(q, "collegeId")) == null) return status(0);
        JsonArray list = new JsonArray();
        for (Seed.Venue v : seed.venues) list.add(obj("GynWdK", v.id, "KoiDrQ", v.name, "PloQFX", v.beacons));
        return list(list);
    }

    private JsonObject venueClasses(JsonObject q) {
        String venue = str(q, "venueId"), date = str(q, "date");
        if (seed.venue(venue) == null) return status(0);
        String prevDate = LocalDate.parse(date).minusDays(1).toString();
        JsonArray day = new JsonArray(), extra = new JsonArray(), night = new JsonArray(), nightExtra = new JsonArray(), holidays = new JsonArray();
        for (Seed.Clazz c : seed.classes) {
            if (!c.venue.equals(venue)) continue;
            JsonArray into = c.date == null ? (c.night() ? night : day) : c.night() ? nightExtra : extra;
            if (c.meets(date)) into.add(session(c, date));
            if (c.night() && c.meets(prevDate)) into.add(session(c, prevDate));
        }
        for (String h : seed.holidays) holidays.add(obj("LoAnDaT", h));
        JsonObject r = status(day.size() + extra.size() + night.size() + nightExtra.size() > 0 ? 1 : 0);
        r.add("ksArat", day);
        r.add("ExtYak", extra);
        r.add("NgtNrm", night);
        r.add("NgtEtr", nightExtra);
        r.add("NgtHli", holidays);
        return r;
    }

    private JsonObject classSessions(JsonObject q) {
        String date = str(q, "date");
        JsonArray list = new JsonArray(), extra = new JsonArray();
        for (Seed.Clazz c : seed.classes) {
            if (c.id.equals(str(q, "code")) && c.meets(date)) (c.date == null ? list : extra).add(session(c, date));
        }
        JsonObject r = status(list.size() + extra.size() > 0 ? 1 : 0);
        r.add("ksArat", list);
        r.add("ExtYak", extra);
        return r;
    }

    /** One class meeting, in the keys of StudentListResponse.StudentRecord. */
    private JsonObject session(Seed.Clazz c, String date) {
        int span = minutes(c.end) - minutes(c.start);
        return obj("KimAeX", c.shift, "LodmQB", c.name, "KatvWa", c.start, "OmAvRX", c.end,
                "GunTar", String.valueOf(span < 0 ? span + 1440 : span),
                "HenArT", c.beacons != null ? c.beacons : seed.venue(c.venue).beacons, "JusRvA", since(c),
                "LoAnDaN", Seed.dayOf(date), "LoAnDaT", date, "AtenUst", c.type, "ImsRvQ", c.id);
    }

    /** The earliest enrolment of the class' students ("" without students). */
    private String since(Seed.Clazz c) {
        String since = "";
        for (Seed.Student s : seed.studentsOf(c.id)) if (since.isEmpty() || s.enrolled.compareTo(since) < 0) since = s.enrolled;
        return since;
    }

    private JsonObject profClasses(JsonObject q) {
        Seed.User u = seed.userById(str(q, "email"));
        JsonArray list = new JsonArray();
        for (Seed.Clazz c : seed.classes) {
            if (u == null || !u.id.equals(c.professor)) continue;
            list.add(obj("OcvAec", c.name, "TyBsYs", since(c), "UdnsTa", c.start + " - " + c.end, "OpAcBk", c.id, "OwVcy", c.id,
                    "KisBae", u.name, "IcVwXZ", c.date != null ? Seed.dayOf(c.date) : String.join(",", c.days), "MxIsxR", seed.venue(c.venue).name));
        }
        return list(list);
    }

    private JsonObject roster(JsonObject q) {
        Seed.Clazz c = seed.clazz(str(q, "classId"));
        if (c == null) return status(0);
        String last = str(q, "lastDate");
        JsonArray list = new JsonArray();
        for (Seed.Student s : seed.studentsOf(c.id)) {
            if (s.enrolled.compareTo(last) <= 0) continue;
            list.add(obj("NsnHwX", s.name, "RsmHsTs", s.roll, "UnfTsB", s.id, "PgTsmV", url.apply(s.photo), "KisTaL", s.type,
                    "TdhYs", s.enrolled, "HsEwsO", s.nameHindi == null ? "" : s.nameHindi));
        }
        JsonObject r = status(1);
        r.add("ksArat", list);
        return r;
    }

    private JsonObject classSummary(JsonObject q) {
        Seed.Clazz c = seed.clazz(str(q, "classId"));
        JsonArray list = new JsonArray();
        if (c != null) for (Seed.Student s : seed.studentsOf(c.id)) list.add(summary(s, c, s.name));
        return list(list);
    }

    private JsonObject studentSummary(JsonObject q) {
        Seed.Student s = seed.student(str(q, "classId"));
        JsonArray list = new JsonArray();
        if (s != null) for (String id : s.classes) list.add(summary(s, seed.clazz(id), seed.clazz(id).name));
        return list(list);
    }

    /** A student in a class with the times and status of the latest day marked, in the keys of SummaryItem. */
    private JsonObject summary(Seed.Student s, Seed.Clazz c, String subject) {
        String date = "";
        for (JsonObject a : rows(s.id, c.id, null)) if (str(a, "psRtyc").compareTo(date) > 0) date = str(a, "psRtyc");
        List<JsonObject> day = rows(s.id, c.id, date);
        String remarks = day.isEmpty() ? "Not marked" : str(day.get(0), "status") + " " + date;
        return obj("KisTaL", s.type, "UnfTsB", s.id, "RsmHsTs", s.roll, "PgTsmV", url.apply(s.photo), "NsnHwX", subject,
                "OdtBsr", day.isEmpty() ? "" : str(day.get(0), "kRxPsr"), "KisRbA", day.isEmpty() ? "" : str(day.get(day.size() - 1), "kRxPsr"),
                "LMxeAx", remarks);
    }

    private JsonObject monthAttendance(JsonObject q) {
        Seed.Clazz c = seed.clazz(str(q, "classCode"));
        String user = str(q, "userId");
        JsonArray list = new JsonArray();
        LocalDate first;
        try {
            first = LocalDate.of(Integer.parseInt(str(q, "year").trim()), Month.valueOf(str(q, "month").trim().toUpperCase(Locale.ROOT)), 1);
        } catch (RuntimeException e) {
            return status(0);
        }
        if (c == null) return list(list);
        int total = 0, days = 0;
        for (LocalDate d = first; d.getMonth() == first.getMonth() && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
            String date = d.toString();
            if (!c.meets(date)) continue;
            List<JsonObject> day = rows(user, c.id, date);
            String status = day.isEmpty() ? (seed.holidays.contains(date) ? "H" : "A") : str(day.get(0), "status");
            int in = day.isEmpty() ? 0 : minutes(str(day.get(0), "kRxPsr"));
            int work = day.isEmpty() ? 0 : minutes(str(day.get(day.size() - 1), "kRxPsr")) - in;
            if (work > 0) { total += work; days++; }
            list.add(obj("PodmUA", day.isEmpty() ? "" : str(day.get(0), "remark").trim(), "GeNusV", c.night() ? "Night" : "Day",
                    "MsTvAr", status, "OBnzRsQ", date, "lateflag", !day.isEmpty() && in > minutes(c.start) + 10 ? "1" : "0",
                    "HH", String.valueOf(work / 60), "MM", String.valueOf(work % 60), "JkIsNw", c.date == null ? "1" : "3"));
        }
        int avg = days == 0 ? 0 : total / days;
        for (JsonElement e : list) {
            e.getAsJsonObject().addProperty("AHH", String.valueOf(avg / 60));
            e.getAsJsonObject().addProperty("AMM", String.valueOf(avg % 60));
        }
        return list(list);
    }

    private JsonObject classSearch(JsonObject q) {
        String text = str(q, "query").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Seed.Clazz c : seed.classes) {
            if (!c.name.toLowerCase(Locale.ROOT).contains(text) && !c.id.equals(text)) continue;
            Seed.User prof = seed.userById(c.professor);
            list.add(obj("LodTvA", c.id, "KiVwXc", c.name, "KisWmd", prof == null ? "" : prof.name));
        }
        return list(list);
    }

    private JsonObject studentSearch(JsonObject q) {
        String text = str(q, "query").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Seed.Student s : seed.students) {
            if (s.name.toLowerCase(Locale.ROOT).contains(text) || s.roll.equalsIgnoreCase(text)) {
                list.add(obj("JuseNs", s.id, "HudeNs", s.name + " (" + s.roll + ")"));
            }
        }
        return list(list);
    }

    /** The first question the student has not answered yet, in the DrvThQ keys. */
    private JsonObject question(JsonObject q) {
        String student = str(q, "studentId");
        for (int i = 0; i < seed.questions.size(); i++) {
            Seed.Question x = seed.questions.get(i);
            boolean done = false;
            for (JsonObject a : answers) done |= str(a, "studentId").equals(student) && str(a, "questionId").trim().equals(String.valueOf(x.id));
            if (done) continue;
            JsonObject o = new JsonObject();
            o.addProperty("SNo", i + 1);
            o.addProperty("Question_Id", x.id);
            o.addProperty("Institute_id", num(seed.institute.instituteId));
            o.addProperty("Department_Id", 1);
            o.addProperty("Class_Id", num(str(q, "classId")));
            o.addProperty("Q_Native", x.nativeText);
            o.addProperty("Q_English", x.english);
            for (int k = 0; k < 4; k++) {
                Seed.Option opt = x.options.get(k);
                String p = String.valueOf((char) ('A' + k));
                o.addProperty(p + "_Native", opt.nativeText);
                o.addProperty(p + "_English", opt.english);
                o.addProperty(p + "_Type", opt.correct ? 1 : 0);
            }
            o.addProperty("Time_Out", x.timeOut);
            o.addProperty("Q_Genres_Name", x.genre);
            JsonObject r = status(1);
            JsonArray list = new JsonArray();
            list.add(o);
            r.add("DrvThQ", list);
            return r;
        }
        return status(0);
    }

    /** Attendance rows of a student in a class (any date when date is null), oldest first. */
    private List<JsonObject> rows(String user, String classId, String date) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : attendance) {
            if (str(a, "DjSdLs").equals(user) && str(a, "PsoRsx").equals(classId) && (date == null || str(a, "psRtyc").equals(date))) list.add(a);
        }
        list.sort((x, y) -> str(x, "kRxPsr").compareTo(str(y, "kRxPsr")));
        return list;
    }

    static JsonObject status(int s) {
        JsonObject o = new JsonObject();
        o.addProperty("KsaxZm", s);
        return o;
    }

    private static JsonObject list(JsonArray list) {
        JsonObject r = status(list.size() > 0 ? 1 : 0);
        r.add("ksArat", list);
        return r;
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int num(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** "HH:mm[:ss]" as minutes of the day. */
    private static int minutes(String time) {
        String[] p = time.trim().split(":");
        try {
            return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
