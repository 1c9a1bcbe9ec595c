/*
 * Robolectric tests of ViewPageDean's search screen and of the OnlineStudents and
 * OnlineStudentClasss screens it leads to, run against ServerTest's server. dean logs in and picks
 * the search kind: 0 for classes or workplaces, 1 for students. search then submits a query
 * through the options menu's SearchView. found and message wait for a matching row or error text,
 * and next takes the activity the current one started. Failures are caused by going offline or by
 * swapping the session key for a stale one after login.
 */
package com.obvaza.adminv2.pages;

import static com.obvaza.adminv2.pages.ProfessorClassesTest.choose;
import static com.obvaza.adminv2.pages.ProfessorClassesTest.rowWith;
import static com.obvaza.adminv2.pages.ProfessorClassesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.ServerTest;
import com.obvaza.adminv2.deansearchstudent.OnlineStudentClasss;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.model.SearchResponse;
import app.prefs.AppPreferences;

public class ViewPageDeanTest extends ServerTest {
    /** The search screen as Login opens it for an admin in view mode, searching by the dialog's row. */
    private ViewPageDean dean(String phone, String password, int searchBy) {
        setUpInstitute();
        AppPreferences prefs = new AppPreferences(app);
        // Both attendance flags are cleared before logIn builds its intent.
        prefs.setMarkAtt(false);
        prefs.setBlueAtt(false);
        ViewPageDean screen = Robolectric.buildActivity(ViewPageDean.class, logIn(phone, password)).setup().get();
        // Runs after setup. Row 0 searches classes or workplaces; row 1 searches students.
        choose(searchBy);
        return screen;
    }

    private static void search(ViewPageDean screen, String text) {
        // The menu is built here because the SearchView lives on its search item. Passing true to
        // setQuery submits the query as well as setting it.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery(text, true);
    }

    private static View found(android.app.Activity screen, String text) {
        // Waits through await for the row of rv that rowWith finds holding the text.
        return await(() -> rowWith(screen.findViewById(R.id.rv), text));
    }

    private static void message(ViewPageDean screen, String text) {
        TextView error = screen.findViewById(R.id.err);
        // Both visibility and exact text must hold, so an earlier, different error does not
        // satisfy the wait.
        await(() -> error.isShown() && error.getText().toString().equals(text));
    }

    @Test
    public void classSearchLeadsToItsStudentsAndThenToAStudentsClasses() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 0);
        search(screen, "lab");
        found(screen, "Open Lab").performClick();
        OnlineStudents students = next(screen, OnlineStudents.class);
        View asha = found(students, "Asha Rao");
        assertTrue(shows(asha, "R001"));
        asha.findViewById(R.id.ll_student_container).performClick();
        OnlineStudentClasss classes = next(students, OnlineStudentClasss.class);
        found(classes, "Physics 101");
        // This seeded student has 3 classes listed.
        assertEquals(3, ((RecyclerView) classes.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void studentSearchLeadsToTheStudentsSummaryAndClasses() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 1);
        search(screen, "asha");
        found(screen, "Asha Rao (R001)").performClick();
        OnlineStudents summary = next(screen, OnlineStudents.class);
        // The row whose status reads Not marked is opened through its second container,
        // ll_student_container1.
        found(summary, "Not marked").findViewById(R.id.ll_student_container1).performClick();
        found(next(summary, OnlineStudentClasss.class), "Open Lab");
    }

    @Test
    public void searchesThatFindNothingSayWhatWasSought() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 1);
        search(screen, "nobody");
        message(screen, "No Student Found");
        setOnline(false);
        search(screen, "asha");
        message(screen, "No Internet Connection...");
    }

    @Test
    public void workplaceSearchByStaffNamesWorkplaces() {
        ViewPageDean screen = dean(STAFF, STAFF_PASSWORD, 0);
        // Staff use the same kind 0, but their empty result names workplaces rather than classes.
        search(screen, "nothing here");
        message(screen, "No Workplace Found");
    }

    @Test
    public void refusedSearchSaysSomethingWentWrong() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 0);
        // The key is made stale only after the screen is open, so only the search itself is
        // refused. The class search reports the refusal as a toast.
        sessionKey("stale");
        search(screen, "lab");
        await(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedStudentSearchShowsItsError() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 1);
        sessionKey("stale");
        search(screen, "asha");
        // The student search shows the refusal in the err view instead of as a toast.
        message(screen, "Please Try again");
    }

    @Test
    public void refusedClassSummaryShowsItsErrorAndRetries() {
        ViewPageDean screen = dean(ADMIN, ADMIN_PASSWORD, 0);
        search(screen, "lab");
        View lab = found(screen, "Open Lab");
        // The real key is saved, made stale only for the summary request, and then restored before
        // Retry so that the second fetch succeeds.
        String key = new AppPreferences(app).getSessionKey();
        sessionKey("stale");
        lab.performClick();
        OnlineStudents students = next(screen, OnlineStudents.class);
        TextView error = students.findViewById(R.id.err);
        await(() -> error.isShown() && error.getText().toString().equals("Unable to fetch records."));
        sessionKey(key);
        students.findViewById(R.id.btn_Retry).performClick();
        found(students, "Asha Rao");
    }

    @Test
    public void studentTheServerDoesNotKnowHasNoClassesListed() {
        setUpInstitute();
        logIn(ADMIN, ADMIN_PASSWORD);
        // SearchedClass is an inner class, so it needs a SearchResponse instance to be created.
        // 9999 is passed as the zz extra, and the test expects the no-venues message for it.
        SearchResponse.SearchedClass nobody = new SearchResponse().new SearchedClass();
        nobody.classId = "9999";
        OnlineStudentClasss classes = Robolectric.buildActivity(OnlineStudentClasss.class,
                new Intent(app, OnlineStudentClasss.class).putExtra("zz", nobody)).setup().get();
        TextView error = classes.findViewById(R.id.err);
        await(() -> error.isShown() && error.getText().toString().equals("No venues found..."));
    }
}
