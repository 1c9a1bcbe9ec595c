/*
 * Shows the students of one class, which arrives as the "z" intent extra, in a searchable list.
 * When the device is online it asks the server for the roster through PostJsonTask, stores a
 * non-empty reply in the DatabaseManager cache and then rebuilds the list from that cache; offline
 * it reads the cache directly. The students field and the adapter are replaced on each load, and
 * the search box filters the current adapter by name. Tapping a row opens StudentAttendanceList
 * with that student and the class.
 */
package com.obvaza.adminv2.proviewattendance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.listeners.DataCallback;
import app.model.ReportResponse;
import app.model.SubjectListResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.google.gson.Gson;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.pages.Help;
import com.obvaza.adminv2.pages.SettingsPage;
import com.obvaza.adminv2.pages.Upload_Attandance;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ProfessorStudentList extends AppCompatActivity {

    /**
     * Set at construction to this activity, so it can be used before onCreate and by the inner
     * adapter classes.
     */
    private Context context = this;
    private AppPreferences session;
    private ProgressBar progressBar;
    UserRecord userInfo;
    private SubjectListResponse.SubjectEntry classInfo;
    private TextView errorText;
    Button retryButton;
    /**
     * Starts empty so that clear() and size() in the load methods work before any data has
     * arrived; each load points it at a new list.
     */
    ArrayList<ReportResponse.ReportEntry> students = new ArrayList<>();
    /**
     * Stays null until the first list is shown, which is why filterList checks it.
     */
    StudentListAdapter adapter;
    private DatabaseManager attendanceCache;
    private RecyclerView recyclerView;
    private TextView profText, versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry extras with a "z" entry; without extras the extras.get
        // call throws, and without the entry classInfo stays null and the later classInfo reads
        // throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_student_list);
        // The activity theme must provide an action bar, because the result is used without a null
        // check.
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        Bundle extras = getIntent().getExtras();
        classInfo = (SubjectListResponse.SubjectEntry) extras.get("z");
        attendanceCache = new DatabaseManager(context);
        session = new AppPreferences(context);
        userInfo = session.getUserData();
        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        profText = findViewById(R.id.prof);
        versionText = findViewById(R.id.version);
        profText.setText(session.getUserData().name + " " + session.getUserData().mobile);
        versionText.setText(DateTimeUtils.getAppVersionName(context));
        retryButton = findViewById(R.id.btn_Retry);
        recyclerView = findViewById(R.id.rv);
        System.out.println("classid"+classInfo.code);
        // The list is not made visible here; fetchFromServer hides it until data arrives, and
        // loadFromCache gives it a new vertical layout manager of its own.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        actionbar.setTitle(classInfo.teacher);


        // Picks the data source once at start-up; only the retry button triggers later server
        // fetches.
        if (NetworkChecker.hasInternetConnection(this)) {
            fetchFromServer();

        } else {
            loadFromCache();
        }


    }

    /**
     * The message must not be null, because startsWith and equals are called on it. Every branch
     * attaches a retry listener that fetches from the server again.
     */
    private void showError(String message) {
        // Whatever branch follows, the list and the spinner are hidden and the error text and
        // retry button are shown.
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);

        // Maps known network messages to shorter text, so "Unable to resolve host ..." shows "No
        // internet connection", while a message such as "Error occurred" is shown exactly as
        // given.
        if (message.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchFromServer();
                }
            });

        } else if (message.equals("Forbidden") || message.startsWith("Connection Time out")) {
            errorText.setText("Please Try again");
            retryButton.setVisibility(View.VISIBLE);

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchFromServer();
                }
            });
        } else {
            errorText.setText(message);


            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchFromServer();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu must contain a search item with a SearchView action view, or the cast
        // and the following lookups fail.
        getMenuInflater().inflate(R.menu.search, menu);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setIconifiedByDefault(true);
        final EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);
        // The magnifier icon is shrunk to zero size and hidden, so the query field takes the
        // icon's place.
        ImageView icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        icon.setVisibility(View.GONE);
        ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        searchView.requestFocus();

        searchView.setFocusable(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String queryTextChange) {
                // Filtering runs on every keystroke; returning false lets the SearchView also do
                // its default handling.
                filterList(queryTextChange);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String queryTextSubmit) {
                // Submitting only logs, because the list is already filtered while the user types.
                Log.e("ProfessorStudentList", "onQueryTextSubmit: " + queryTextSubmit);


                return false;
            }
        });

        return true;
    }

    private void filterList(String queryTextChange) {
        // A query typed before any list has been loaded is ignored, and it is not applied to the
        // list that loads later.
        if (adapter != null) {
            adapter.filter(queryTextChange);
        }

    }

    private void fetchFromServer() {
        // Puts the screen into its loading state; showStudents or showError must run afterwards to
        // leave it.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // Uses the last timestamp cached for this class code, and falls back to the room value of
        // the class entry when the cache has none.
        String lastDateTime = attendanceCache.getProfTimestamp(classInfo.code);
        if (lastDateTime == null) {
            lastDateTime = classInfo.room;
        }
        // The four task arguments are the three values from Arcade.roster followed by the session key,
        // in that order.
        String params[] = Arcade.roster(classInfo.code, userInfo.id, lastDateTime);
        AppLog.log("ProfessorStudentList", "fetch: " + Arrays.toString(params));
        new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String data) {
                AppLog.log("ProfessorStudentList", "onSuccessjjjjjjjjjjjjj: " + data);
                // A null reply changes no views, so the spinner shown above stays visible.
                if (data != null) {
                    try {
                        ReportResponse resp = new Gson().fromJson(data, ReportResponse.class);
                        // Only total values 1 and 0 are handled: 1 replaces the list with the
                        // reported entries, 0 empties it, and any other value changes nothing on
                        // screen.
                        if (resp.total == 1) {
                            students = resp.reports;
                            showStudents();
                        } else if (resp.total == 0) {
                            students.clear();
                            showStudents();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        showError("Error occurred");
                    }
                }
            }

            @Override
            public void onError(String error) {
                AppLog.log("ProfessorStudentList", "onError: " + error);
                showError(error);

            }
        }).execute(params[0], params[1], params[2], session.getSessionKey());

    }

    @SuppressLint("WrongConstant")
    private void loadFromCache() {
        // This empties the list object that the current adapter also holds as its items, before
        // the field is pointed at a fresh cache result.
        students.clear();
        students = attendanceCache.getProfessorStudents(classInfo.code);
        // The cache result must not be null, because its size is read at once.
        if (students.size() > 0) {
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new StudentListAdapter(students);
            recyclerView.setAdapter(adapter);
        } else if (students.size() == 0) {
            progressBar.setVisibility(View.GONE);
            if (userInfo.isStatusOne()) {
                showError("No students are enrolled !!");

            } else if (userInfo.isStatusThree()) {
                showError("No users are enrolled");

            }
        }

    }

    private void showStudents() {
        progressBar.setVisibility(View.GONE);
        Log.e("ProfessorStudentList", "show: " + students.size());
        // A non-empty server list is written to the cache under the class code and read back, so
        // the screen shows the cached form rather than the raw reply.
        if (students.size() > 0) {

            attendanceCache.addProfessorStudents(classInfo.code, students);
            students = attendanceCache.getProfessorStudents(classInfo.code);
            retryButton.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            adapter = new StudentListAdapter(students);
            recyclerView.setAdapter(adapter);
        } else {
            // An empty server reply does not clear what is on screen: whatever the cache already
            // holds for the class is shown instead.
            students = attendanceCache.getProfessorStudents(classInfo.code);
            if (students.size() > 0) {
                retryButton.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                adapter = new StudentListAdapter(students);
                recyclerView.setAdapter(adapter);
            }
        }


        // rebuild the list from the local cache
        loadFromCache();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            Intent intent = new Intent(context, SettingsPage.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.Upload) {
            Intent upload = new Intent(context, Upload_Attandance.class);
            startActivity(upload);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            Intent help = new Intent(context, Help.class);
            startActivity(help);
        }

        // Every item counts as handled, including ids not checked above.
        return true;
    }

    @Override
    protected void onResume() {
        // Adds nothing to the base behaviour; data is loaded only in onCreate and on retry.
        super.onResume();
    }


    /**
     * Holds the shown rows in items and a fixed copy of all rows in allItems, which filter uses to
     * rebuild items.
     */
    class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> {

        private ArrayList<ReportResponse.ReportEntry> items = new ArrayList<>();
        private ArrayList<ReportResponse.ReportEntry> allItems = new ArrayList<>();

        StudentListAdapter(ArrayList<ReportResponse.ReportEntry> items) {
            // Keeps the caller's list object itself, so filtering changes that list, which is the
            // activity's students list at the time of creation.
            this.items = items;
            // Copied at construction, so later changes to the passed list do not reach the
            // unfiltered set.
            allItems.addAll(items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ProfessorStudentList.StudentListAdapter.StudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return new StudentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_professor_student_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ProfessorStudentList.StudentListAdapter.StudentViewHolder viewHolder,  int i) {
            viewHolder.bind(items.get(i));
            // Asks for the tap hint each time the first row is bound, not only once.
            if (i == 0) {
                viewHolder.showHint();
            }
        }

        public void filter(String queryTextChange) {
            // Matching ignores case using the default locale, so "AN" matches both "Anita" and
            // "Dan"; every entry name must be non-null.
            queryTextChange = queryTextChange.toLowerCase(Locale.getDefault());
            items.clear();
            // An empty query, such as after the search box is cleared, restores all rows in their
            // original order.
            if (queryTextChange.length() == 0) {
                items.addAll(allItems);
            } else {
                for (ReportResponse.ReportEntry entry : allItems) {
                    if (entry.name.toLowerCase(Locale.getDefault()).contains(queryTextChange)) {
                        items.add(entry);
                    }
                }
            }
            // Refreshes the whole list, because any number of rows may have been added or removed.
            notifyDataSetChanged();


        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

            CardView container;
            ImageView profilePic;
            ImageView platformIcon;
            TextView nameText;
            TextView rollText;

            StudentViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.ll_student_container);
                profilePic = v.findViewById(R.id.iv_student_pic);
                platformIcon = v.findViewById(R.id.iv_who);
                nameText = v.findViewById(R.id.tv_student_name);
                rollText = v.findViewById(R.id.tv_roll_number);
                TextView attendanceText = v.findViewById(R.id.tv_attendance);

            }

            public void showHint() {
                // The showcase needs the picture to be on screen, so the hint is skipped when the
                // row is not yet attached, which can be the case while RecyclerView binds a
                // freshly created row.
                if (context != null && profilePic.isAttachedToWindow()) {

                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(200L);


                    uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(ProfessorStudentList.this, "0101");
                    sequence.setConfig(config);
                    // The hint points at the profile picture, but the tap that opens attendance is
                    // handled by the row's container card.
                    sequence.addSequenceItem(profilePic, "Tap to view attendance.", "GOT IT");
                    sequence.start();
                }

            }

            void bind(ReportResponse.ReportEntry entry) {
                nameText.setText(entry.name);
                rollText.setText(entry.rollNumber);

                // Picasso shows the default profile drawable until the picture has loaded.
                RequestCreator creator = Picasso.get().load(entry.pic);
                creator.placeholder(R.drawable.profile_pic);
                creator.into(profilePic);
                // A type matching none of the three checks shows no icon.
                if (entry.isTypeOne()) {
                    platformIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(ProfessorStudentList.this.context, R.drawable.web));
                } else if (entry.isTypeTwo()) {
                    platformIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(ProfessorStudentList.this.context, R.drawable.android));
                } else if (entry.isTypeThree()) {
                    platformIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(ProfessorStudentList.this.context, R.drawable.ios));
                } else {
                    platformIcon.setImageDrawable(null);
                }
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The student goes in as "z" and the class as "zz", the keys
                        // StudentAttendanceList reads; the entry captured is the one bound here,
                        // not one looked up by position on click.
                        Intent intent = new Intent(ProfessorStudentList.this.context, StudentAttendanceList.class).putExtra("z", entry).putExtra("zz", classInfo);
                        startActivity(intent);
                    }
                });
            }
        }
    }


}
