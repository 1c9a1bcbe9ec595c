/*
 * Shows a list of attendance summary items for either a class or a subject passed in the launching
 * intent, fetched from the server and rendered in a RecyclerView. onCreate reads the extras, wires
 * the retry button and starts loadClassView when a class is present, otherwise loadSubjectView.
 * Both loaders share the progress bar, error text, retry button and list, and both feed the parsed
 * AttendanceSummaryResponse into showStudents or showMessage. The nested StudentAdapter binds each
 * item with the class or subject layout, chosen by whether selectedClass is non-null, and a tap
 * opens OnlineStudentClasss with the item and the current class or subject.
 */
package com.obvaza.adminv2.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import me.drakeet.support.toast.ToastCompat;
import app.listeners.DataCallback;
import app.model.ClassListResponse;
import app.model.SearchResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.RequestBuilder;
import com.koushikdutta.ion.builder.LoadBuilder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.deansearchstudent.OnlineStudentClasss;
import com.obvaza.adminv2.proviewattendance.AttendanceSummaryResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class OnlineStudents extends MenuActivity {
    /**
     * Set from the "z" extra in onCreate; when non-null it selects class mode for loading, retry,
     * row binding and row taps throughout this activity.
     */
    ClassListResponse.ClassItem selectedClass;

    /**
     * Set from the "zz" extra and used only when selectedClass is null.
     */
    SearchResponse.SearchedClass selectedSubject;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Holds the most recent request built by Arcade; loadClassView sends element 1 as the body,
     * while loadSubjectView passes elements 0 to 2 to PostJsonTask.
     */
    String[] requestParams;

    private TextView errorText;
    Button retryButton;
    private AppPreferences session;
    private FirebaseAnalytics analytics;
    /**
     * Error state: hides the spinner and list and shows the message with the retry button, so the
     * user can run the same loader again.
     */
    private void showMessage(String message){
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }
    /**
     * An empty list falls through to showMessage, so an empty reply looks like an error with a
     * retry button. A new adapter is set on every call, replacing any earlier list.
     */
    private void showStudents(ArrayList<AttendanceSummaryResponse.SummaryItem> students, String noStudentsMessage){
        progressBar.setVisibility(View.GONE);
        if(students.size()>0){
            retryButton.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new StudentAdapter(students));
        }
        else{
            showMessage(noStudentsMessage);
        }
    }
    /**
     * Requests the class summary through Ion. It builds the params from the class id, user id and
     * teacher name, then posts element 1 as a JSON body to the base URL from app.prefs2 plus
     * "api/web". The reply is handled in the callback.
     */
    private void loadClassView(){
        // Puts the screen into the loading state first, so a retry shows neither stale rows nor
        // the previous error.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        UserRecord userData = session.getUserData();
        requestParams = Arcade.classSummary(selectedClass.classId, userData.id,selectedClass.teacherName);
        AppLog.log("OnlineStudents", "fetch: "+Arrays.toString(requestParams));
        final app.prefs2.AppPreferences appPref2 = new app.prefs2.AppPreferences(this);
        LoadBuilder builder = Ion.with(this);
        builder.load(appPref2.getText()+"api/web");
        // The builder returned by Ion.with is cast to both Builders.Any.B and Builders.Any.F,
        // so it must implement both.
        RequestBuilder request = (Builders.Any.B) builder;
        // 60000 ms gives the request a one-minute timeout.
        request.setTimeout(60000);
        request.setHeader("Content-Type", "application/json");
        // The Database header carries the name from app.prefs2 and API_KEY carries the session
        // key, alongside the JSON content type.
        request.setHeader("Database", appPref2.getDbName());
        request.setHeader("API_KEY",session.getSessionKey());
        request.setStringBody(requestParams[1].toString());
        ((Builders.Any.F) request).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                AppLog.log("OnlineStudents", "onSuccess: "+result);
                // A null result, as on a network failure or timeout where e is set, is shown as
                // "Unable to fetch records."; e itself is not inspected.
                if(result!=null){
                    try{
                        AttendanceSummaryResponse response = new Gson().fromJson(result, AttendanceSummaryResponse.class);
                        // Status 1 means items were returned, 0 means none are enrolled, and any
                        // other status is a failure. For example, {"status":0} shows "No classes
                        // are enrolled..." directly, and {"status":1,"items":[]} reaches the same
                        // message through showStudents.
                        if(response.status==1){
                            showStudents(response.items, "No classes are enrolled...");
                        } else if(response.status==0){
                            showMessage("No classes are enrolled...");
                        } else{
                            showMessage("Unable to fetch records.");
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                        showMessage("Error occurred");
                    }
                } else{
                    showMessage("Unable to fetch records.");
                }
            }
        });
    }
    /**
     * Loads the subject view through PostJsonTask instead of Ion. The three request
     * parameters plus the session key are passed as task arguments.
     */
    private void loadSubjectView(){
        // Same loading-state reset as loadClassView, so retries start from a clean screen.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        UserRecord userData = session.getUserData();
        // The subject request needs only the class id and the user id, unlike the class request,
        // which also sends the teacher name.
        requestParams = Arcade.studentSummary(selectedSubject.classId, userData.id);

        AppLog.log("OnlineStudents", "fetch: "+Arrays.toString(requestParams));
        PostJsonTask asyncTask = new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String result) {
                AppLog.log("OnlineStudents", "onSuccess: "+result);
                if(result!=null){
                    try{
                        AttendanceSummaryResponse response = new Gson().fromJson(result, AttendanceSummaryResponse.class);
                        // Same status mapping as the class path: 1 lists the items, 0 means none
                        // enrolled, any other value is a failure.
                        if(response.status==1){
                            showStudents(response.items, "No classes are enrolled...");
                        } else if(response.status==0){
                            showMessage("No classes are enrolled...");
                        } else{
                            showMessage("Unable to fetch records.");
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                        showMessage("Error occurred");
                    }
                }
            }

            @Override
            public void onError(String result) {
                AppLog.log("OnlineStudents", "onError: "+result);

                // The error text and retry button are shown, besides the toast below.
                showMessage("Unable to fetch records.");
                AppLog.log("OnlineStudents", "onError: "+result);
                // Messages about host resolution, an unreachable network, or ones naming the
                // server host get the connectivity toast; any other error gets a generic short
                // toast.
                if(result.startsWith("Unable to resolve host") || result.startsWith("Network is unreachable") || result.contains("m.portal-server.example")){
                    Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                }else{
                    ToastCompat.makeText(getApplicationContext(), "err", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This assumes Arcade.studentSummary returns at least three elements.
        asyncTask.execute(requestParams[0], requestParams[1], requestParams[2],session.getSessionKey());
    }
    /**
     * The views and session must be bound before either loader runs, since both touch them
     * immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_student_list);

        // The action bar is taken from getSupportActionBar() and then configured.
        ActionBar actionBar = getSupportActionBar();

        analytics = FirebaseAnalytics.getInstance(context);

        // Hides the up arrow while keeping the home icon shown.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);


        // getExtras() must be non-null here, so this activity has to be started with at least one
        // of "z" or "zz". When "z" is absent, "zz" must be present or setting the title throws.
        selectedClass = (ClassListResponse.ClassItem) getIntent().getExtras().get("z");
        selectedSubject = (SearchResponse.SearchedClass) getIntent().getExtras().get("zz");
        session = new AppPreferences(context);
        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        retryButton = (Button) findViewById(R.id.btn_Retry);
        // Retry repeats the mode chosen at creation and rebuilds the request from the current
        // selection.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedClass!=null){
                    loadClassView();
                } else{
                    loadSubjectView();
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Vertical list layout for the summary rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Class mode wins when both extras are present.
        if(selectedClass!=null){
            loadClassView();
            actionBar.setTitle(selectedClass.className);
        } else{
            actionBar.setTitle(selectedSubject.className);
            loadSubjectView();
        }
    }

    /**
     * Adapter over the list passed to showStudents. It keeps the reference it is given and reads
     * selectedClass, selectedSubject, session and analytics from the enclosing activity.
     */
    class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder>{
        private ArrayList< AttendanceSummaryResponse.SummaryItem> students;

        StudentAdapter(ArrayList<AttendanceSummaryResponse.SummaryItem> students){
            this.students = students;
        }

        /**
         * Returning the position gives every row its own view type, so holders are created per
         * position rather than shared between rows.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public StudentViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            return new StudentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_professor_student_item, parent, false));
        }

        @Override
        public void onBindViewHolder( StudentViewHolder holder, int position) {
            holder.bind(students.get(position));
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public long getItemId(int position) {
            return students.size();
        }

        /**
         * Each row inflates both a class layout and a subject layout; bind shows one and hides the
         * other.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder{

            CardView container;
            ImageView profilePic;
            TextView nameView;
            TextView rollView;
            TextView att;
            ImageView platformIcon;

            CardView container1;
            ImageView profilePic1;
            TextView nameView1;
            TextView rollView1;
            TextView att1;
            LinearLayout layout,layout1;
            StudentViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.ll_student_container);
                profilePic = itemView.findViewById(R.id.iv_student_pic);
                platformIcon = itemView.findViewById(R.id.iv_who);
                nameView = itemView.findViewById(R.id.tv_student_name);
                rollView = itemView.findViewById(R.id.tv_roll_number);
                att = itemView.findViewById(R.id.tv_attendance);

                container1 = itemView.findViewById(R.id.ll_student_container1);
                profilePic1 = itemView.findViewById(R.id.iv_student_pic1);
                nameView1 = itemView.findViewById(R.id.tv_student_name1);
                rollView1 = itemView.findViewById(R.id.tv_roll_number1);
                att1 = itemView.findViewById(R.id.tv_attendance1);

                layout = itemView.findViewById(R.id.layout);
                layout1 = itemView.findViewById(R.id.layout1);
            }
            void bind(final AttendanceSummaryResponse.SummaryItem item){
                // Class mode fills the first layout with subject, code and a platform icon.
                // Subject mode fills the second layout with endTime and remarks.
                if(selectedClass!=null){
                    layout.setVisibility(View.VISIBLE);
                    layout1.setVisibility(View.GONE);

                    // item.date is loaded as an image URL, with R.drawable.profile_pic as placeholder.
                    Picasso.get().load(item.date).placeholder(R.drawable.profile_pic).into(profilePic);
                    nameView.setText(item.subject);
                    rollView.setText(item.code);
                    // If none of the three kind checks match, the icon keeps whatever drawable it
                    // already had.
                    if (item.isKindOne()) {
                        platformIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.web));
                    } else if (item.isKindTwo()) {
                        platformIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.android));
                    } else if (item.isKindThree()) {
                        platformIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ios));
                    }
                } else{
                    layout.setVisibility(View.GONE);
                    layout1.setVisibility(View.VISIBLE);
                    nameView1.setText(item.endTime);
                    rollView1.setText(item.remarks);
                }

                // Listeners are attached to both containers whatever the mode, though only the
                // visible layout can receive taps. Each tap logs an analytics event, then opens
                // OnlineStudentClasss with the item under "z" and the class under "zzz" or the
                // subject under "zz".
                container .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds an analytics bundle of the user's id, email and status under
                        // college_id, user_id and user_type, reading session.getUserData() afresh
                        // for each field, and logs it before navigating.
                        Bundle params = new Bundle();
                        params.putString("college_id", session.getUserData().id);
                        params.putString("user_id", session.getUserData().email);
                        params.putString("user_type", session.getUserData().status);
                        analytics.logEvent("OnlineStudents_Info",params);

                        if(selectedClass!=null){
                            Log.e("OnlineStudents", "onClick: nghbhbn  jjj  "+ item.startTime);
                            startActivity(new Intent(context, OnlineStudentClasss.class)
                                    .putExtra("z", item).putExtra("zzz", selectedClass));
                        } else{
                            Log.e("OnlineStudents", "onClick: nghbhbn  jjj  "+ item.startTime);
                            startActivity(new Intent(context, OnlineStudentClasss.class)
                                    .putExtra("z", item).putExtra("zz", selectedSubject));
                        }
                    }
                });
                // Mirrors the container listener for the subject layout, with the same analytics
                // event and the same extras.
                container1 .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle params = new Bundle();
                        params.putString("college_id", session.getUserData().id);
                        params.putString("user_id", session.getUserData().email);
                        params.putString("user_type", session.getUserData().status);
                        analytics.logEvent("OnlineStudents_Info",params);
                        if(selectedClass!=null){
                            Log.e("OnlineStudents", "onClick: nghbhbn  jjj  "+ selectedClass);
                            startActivity(new Intent(context, OnlineStudentClasss.class)
                                    .putExtra("z", item).putExtra("zzz", selectedClass));
                        } else{
                            Log.e("OnlineStudents", "onClick: nghbhbn");
                            startActivity(new Intent(context, OnlineStudentClasss.class)
                                    .putExtra("z", item).putExtra("zz", selectedSubject));
                        }
                    }
                });
            }
        }
    }
}
