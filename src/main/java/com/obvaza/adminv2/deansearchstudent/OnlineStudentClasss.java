/*
 * Loads and lists summary rows for one class, or for one student's item when no class was passed
 * in. onCreate reads the launching extras and the stored session, binds three views and calls
 * fetchStudents. fetchStudents builds the request arguments and starts a PostJsonTask. The task's
 * callback parses the JSON reply with Gson and routes it to showStudents or showError.
 * fetchStudents, showStudents and showError each leave just one of the spinner, list and error
 * text visible, and the nested adapter binds each SummaryItem to a card row.
 */
package com.obvaza.adminv2.deansearchstudent;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.SearchResponse;
import app.model.UserRecord;
import app.listeners.DataCallback;
import app.prefs.AppPreferences;

import com.google.gson.Gson;

import com.squareup.picasso.Picasso;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.proviewattendance.AttendanceSummaryResponse;
import com.obvaza.adminv2.proviewattendance.AttendanceSummaryResponse.SummaryItem;

import java.util.ArrayList;
import java.util.Arrays;

public class OnlineStudentClasss extends AppCompatActivity {
    /**
     * Argument array from the latest fetch; only indexes 0 to 2 are sent, followed by the session
     * key.
     */
    String params[];
    private ProgressBar progressBar;
    private TextView errorText;
    /**
     * The field initializer runs while the activity is constructed, so this reference is set
     * before onCreate; the adapter uses it for drawables and toasts.
     */
    private Context context = this;
    private RecyclerView recyclerView;
    /**
     * Null when the intent has no "zz" extra; fetchStudents then takes the id from the "z" item's
     * detail instead.
     */
    private SearchResponse.SearchedClass classInfo;
    private AppPreferences session;

    /**
     * Shared end state for an empty list, a status other than 1, a parse failure and a task error.
     */
    private void showError(String err) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(err);
    }

    /**
     * Each call installs a fresh adapter over the given list. A null list makes items.size()
     * throw; when called from onSuccess, that lands in its catch and shows "Error occurred".
     */
    private void showStudents(ArrayList<SummaryItem> items) {
        progressBar.setVisibility(View.GONE);

        if (items.size() > 0) {
            errorText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new StudentAdapter(items));
        } else {
            showError("No venues found...");
        }
    }

    /**
     * Shows only the spinner until a reply arrives, then requests the summary for the class or
     * student chosen in onCreate.
     */
    private void fetchStudents() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // Only the id of this record is used, as the second argument to studentSummary.
        UserRecord userData = session.getUserData();

        // Arcade.studentSummary must yield at least three entries. They become the first three task arguments,
        // and the session key is appended as the fourth.
        params = Arcade.studentSummary(classInfo != null ? classInfo.classId : ((SummaryItem) getIntent().getExtras().get("z")).detail, userData.id);

        AppLog.log("OnlineStudents", "fetch: " + Arrays.toString(params));

        PostJsonTask postJsonTask = new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String data) {
                AppLog.log("OnlineStudents", "onSuccess: " + data);
                // A null reply changes nothing on screen, so the spinner stays up.
                if (data != null) {
                    try {
                        // Malformed JSON throws here and is handled by the catch below.
                        AttendanceSummaryResponse response = new Gson().fromJson(data, AttendanceSummaryResponse.class);

                        // Only status 1 shows the list. Any other status shows the error text.
                        if (response.status == 1) {
                            showStudents(response.items);
                        } else {
                            showError("No venues found...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError("Error occurred");
                    }
                }
            }

            @Override
            public void onError(String error) {
                AppLog.log("OnlineStudents", "onError: " + error);
                // The task's error text is shown to the user as it arrives.
                showError(error);
            }
        });
        // Four string arguments in a fixed order: the three from studentSummary, then the session
        // key.
        postJsonTask.execute(params[0], params[1], params[2], session.getSessionKey());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_student_classs);
        // The launching intent carries a SearchedClass under "zz", or a student's item under "z".
        this.classInfo = (SearchResponse.SearchedClass) getIntent().getExtras().get("zz");
        // Must exist before fetchStudents, which reads the user record and the session key from
        // it.
        session = new AppPreferences(context);

        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        // The views are looked up before fetchStudents, which changes their visibility at once.
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        fetchStudents();
    }

    class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> {
        /**
         * This empty list is always replaced by the constructor's argument.
         */
        private ArrayList<SummaryItem> directories = new ArrayList<>();

        StudentAdapter(ArrayList<SummaryItem> directories) {
            // Keeps the caller's list itself, not a copy, so the row count follows that list.
            this.directories = directories;
        }

        @Override
        public int getItemCount() {
            return directories.size();
        }

        @Override
        public void onBindViewHolder(StudentViewHolder holder, final int position) {
            holder.bind(directories.get(position));
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false so the parent supplies layout params while
            // RecyclerView adds the view itself.
            return new StudentViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_professor_student_item, parent, false));
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {
            androidx.cardview.widget.CardView container;
            ImageView profilePic, platform;
            TextView name, roll;

            StudentViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.ll_student_container);
                profilePic = itemView.findViewById(R.id.iv_student_pic);
                platform = itemView.findViewById(R.id.iv_who);
                name = itemView.findViewById(R.id.tv_student_name);
                roll = itemView.findViewById(R.id.tv_roll_number);
                TextView attOfStudent = itemView.findViewById(R.id.tv_attendance);
            }

            /**
             * Maps subject to the name line and code to the roll line, and passes item.date to
             * Picasso as the picture source.
             */
            void bind(SummaryItem item) {
                name.setText(item.subject);
                roll.setText(item.code);

                Picasso.get().load(item.date)
                        .placeholder(R.drawable.profile_pic)
                        .into(profilePic);

                // The first matching platform wins. If none match, the row shows no icon.
                if (item.isKindOne()) {
                    platform.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context,
                            R.drawable.web));
                } else if (item.isKindTwo()) {
                    platform.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context,
                            R.drawable.android));
                } else if (item.isKindThree()) {
                    platform.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context,
                            R.drawable.ios));
                } else {
                    // Clearing the icon keeps a recycled row from showing the platform of the item
                    // it held before.
                    platform.setImageDrawable(null);
                }

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every row gives the same toast and opens nothing.
                        Toast.makeText(context, "Coming soon", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
