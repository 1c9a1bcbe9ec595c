/*
 * Shows one student's attendance for a chosen year and month as a list, using the student and
 * class entry passed in the launching intent. The year and month labels are the shared state:
 * onCreate sets them to the current year and month name, the two picker dialogs overwrite them,
 * and fetchAttendance reads their text to build every request. The request goes through
 * PostJsonTask with the session key. On success the JSON is parsed into AttendanceResponse and
 * handed to the adapter, and on failure showMessage and a retry button take over. The text in each
 * row depends on the record's kind, lateFlag and status.
 */
package com.obvaza.adminv2.proviewattendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import app.listeners.DataCallback;
import app.model.ReportResponse;
import app.model.SubjectListResponse;
import app.model.UserRecord;
import app.prefs.AppPreferences;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.PostJsonTask;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.pages.Help;
import com.obvaza.adminv2.pages.SettingsPage;
import com.obvaza.adminv2.pages.Upload_Attandance;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class StudentAttendanceList extends AppCompatActivity implements View.OnClickListener {

    private Context context = this;
    private ProgressBar progressBar;
    private TextView errorText;
    private RecyclerView recyclerView;
    private TextView yearText;
    private TextView monthText;
    /**
     * Set from the "z" extra. Its userId goes into every request and its name becomes the action
     * bar title.
     */
    private ReportResponse.ReportEntry student;
    /**
     * Set from the "zz" extra. Only its code is read, as the class part of the request.
     */
    private SubjectListResponse.SubjectEntry classParams;
    private AppPreferences sessionManager;
    Button retryButton;
    /**
     * Read in bindRecord: when isStatusOne is true, the working-hours views are hidden for every
     * row.
     */
    UserRecord userData;
    LinearLayout yearLayout;
    LinearLayout monthLayout;
    /**
     * Rebuilt by loadYears each time the year dialog opens, with index 0 as the current year.
     */
    private ArrayList<CharSequence> years;
    private ArrayList<String> months;
    boolean allSelected;
    /**
     * Both indexes start at 0, so the year dialog first highlights the current year, which matches
     * the label, and the month dialog first highlights January, the first entry of months.
     */
    int selectedMonth=0;
    int selectedYear =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance_list);
        Calendar calendar = Calendar.getInstance();

        sessionManager = new AppPreferences(context);
        userData = sessionManager.getUserData();

        ActionBar actionBar = getSupportActionBar();
        yearLayout=findViewById(R.id.layout_year);
        yearLayout.setOnClickListener(this);
        monthLayout=findViewById(R.id.layout_month);
        monthLayout.setOnClickListener(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Both extras must be present. Without "z" or "zz" the casts yield null, and
        // student.name below throws.
        student = (ReportResponse.ReportEntry) getIntent().getExtras().get("z");
        classParams = (SubjectListResponse.SubjectEntry) getIntent().getExtras().get("zz");
        progressBar = (ProgressBar) findViewById(R.id.pb);
        errorText = (TextView) findViewById(R.id.err);
        retryButton = (Button) findViewById(R.id.btn_Retry);

        // Stays hidden until a load fails; showMessage shows it again.
        retryButton.setVisibility(View.GONE);

        recyclerView = (RecyclerView)findViewById(R.id.rv);
        yearText = (TextView) findViewById(R.id.tv_all_year);
        totalText = (TextView)findViewById(R.id.total);
        yearText.setOnClickListener(this);
        // Field 1 is Calendar.YEAR, so the label starts as the current year in digits.
        String year1 = String.valueOf(calendar.get(1));
        yearText.setText(year1);

        monthText = (TextView) findViewById(R.id.tv_all_month);
        monthText.setOnClickListener(this);

        actionBar.setTitle(student.name);
        // Field 2 is Calendar.MONTH and style 2 is Calendar.LONG, so the label holds the full
        // English name, such as "March". This is the same spelling loadMonths produces, and
        // fetchAttendance sends this text.
        monthText.setText(calendar.getDisplayName(2, 2, Locale.ENGLISH));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The first load runs at once with the initial year and month labels.
        fetchAttendance();
    }

    /**
     * Leaves only the message and the retry button visible. onError calls this first and then
     * replaces the text.
     */
    private void showMessage(String msg) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    /**
     * Called only for status 1. An empty list falls back to the message. A null list throws on
     * size(), and the caller's catch turns that into "Error occurred".
     */
    private void showAttendance(ArrayList<AttendanceResponse.AttendanceRecord> records) {
        progressBar.setVisibility(View.GONE);
        if (records.size() > 0) {
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new AttendanceAdapter(records));
        } else {
            showMessage("No Attendance found...");
        }
    }

    /**
     * Builds the three-year choice list fresh each time. On a pick it stores the index, writes the
     * year into the label and refetches, so the new year is the one fetchAttendance sends.
     */
    private void showYearPicker() {
        this.loadYears();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        CharSequence[] items = this.years.toArray(new CharSequence[this.years.size()]);

        Log.e("StudentAttendanceList" ,"alert: "+ String.valueOf(years.size()));
        for (int i = 0, l = years.size(); i < l; i++) {
            items[i] = String.valueOf(this.years.get(i));
        }

        alert.setTitle("Select year: ");
        // items is effectively final, which lets the anonymous listener read the picked entry from
        // it.
        alert.setSingleChoiceItems(items, this.selectedYear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                StudentAttendanceList.this.selectedYear = item;
                StudentAttendanceList.this.allSelected = item == 0;
                StudentAttendanceList.this.yearText.setText(items[item]);
                dialog.dismiss();
               fetchAttendance();
            }
        });
        alert.show();
    }

    /**
     * Same flow as the year picker: the chosen English month name replaces the label text, and a
     * new fetch starts with it.
     */
    private void showMonthPicker() {
        this.loadMonths();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        CharSequence[] items = this.months.toArray(new CharSequence[this.months.size()]);

        for (int i = 0, l = this.months.size(); i < l; i++) {
            items[i] = String.valueOf(this.months.get(i));
        }
            alert.setTitle("Select Month: ");
            alert.setSingleChoiceItems(items, this.selectedMonth, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    StudentAttendanceList.this.selectedMonth = item;
                    StudentAttendanceList.this.allSelected = item == 0;
                    StudentAttendanceList.this.monthText.setText(items[item]);
                    dialog.dismiss();

                    fetchAttendance();

                }
            });
            alert.show();
    }

    /**
     * Reads student, classParams and both labels, so it can run only after onCreate has set them.
     * Each call shows the progress bar and starts a new request.
     */
    private void fetchAttendance() {
       progressBar.setVisibility(View.VISIBLE);

        Log.e("StudentAttendanceList", "fetch: " + student.userId + " " + classParams.code + " " + yearText.getText().toString() + " " + monthText.getText().toString());

        // Arcade.monthAttendance turns the student id, class code, year text and month text into
        // an array. Only its first three entries are sent, so it must return at least three.
        String[] params = Arcade.monthAttendance(student.userId,
                classParams.code,
                yearText.getText().toString(),
                monthText.getText().toString() );

        Log.e("StudentAttendanceList", "fetch: bhfvdh  "+Arrays.toString(params));


        // The task gets four strings: the first three from the Arcade array and the session key
        // last.
        new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String result) {
                AppLog.log("StudentAttendanceList", "onSuccess: " + result);
                // A null result changes nothing on screen, so the progress bar stays visible.
                if (result != null) {
                    try {
                        AttendanceResponse response = new Gson().fromJson(result, AttendanceResponse.class);
                        // Any status other than 1 counts as no data. Parse failures and a null
                        // records list end up in the catch below.
                        if (response.status == 1) {
                            showAttendance(response.records);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            showMessage("No Attendance  found...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        recyclerView.setVisibility(View.GONE);
                        showMessage("Error occurred");
                    }
                }

            }

            @Override
            public void onError(String error) {
                AppLog.log("StudentAttendanceList", "onError: " + error);
                // This sets up the hidden list, the visible message and the retry button first.
                // The branches below then change only the text and the retry listener.
                showMessage(error);
                // The error is matched by its prefix; for example, "Unable to resolve host ..." is
                // shown as "No internet connection".
                if (error.startsWith("Unable to resolve host")) {
                    progressBar.setVisibility(View.GONE);
                    errorText.setText("No internet connection");
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchAttendance();
                        }
                    });
                } else if (error.startsWith("Forbidden")) {

                    errorText.setText("Please Try again");
                    recyclerView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchAttendance();
                        }
                    });
                } else {
                    // Other errors show the raw message.
                    errorText.setText(error);
                    // No listener is set here, so a retry tap uses one left by an earlier host or
                    // Forbidden error, if there was one.
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        }).execute(new String[]{
                params[0],
                params[1],
                params[2],
                sessionManager.getSessionKey()});
    }

    /**
     * Opened from the refresh menu item.
     */
    private void openUploadPage() {
        Intent uploadpage = new Intent(getApplicationContext(), Upload_Attandance.class);
        startActivity(uploadpage);
    }

    /**
     * Uses the English month names, as the label from onCreate does.
     */
    public void loadMonths(){
        this.months = new ArrayList<>();
        String[] monthsUS = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        // getMonths returns 13 entries, and the last one is an empty string, so it is left out.
        for(int i=0, l=monthsUS.length-1; i<l; i++){
            this.months.add(monthsUS[i]);
            System.out.println("month = "+monthsUS[i]);
        }
    }

    /**
     * Builds the current year and the two before it, for example Y, Y-1 and Y-2. A fresh Calendar
     * on each pass keeps the subtractions from adding up, and field 1 is Calendar.YEAR.
     */
    public void loadYears(){

        this.years = new ArrayList<>();
        for (int i = 0, l =3; i < l; i++) {
            Calendar cd = Calendar.getInstance();
            cd.add(1, -i);
            String year = String.valueOf(cd.get(1));
            Log.e("StudentAttendanceList" , "year:   dfff  "+ cd.get(1));
            this.years.add(year);
        }
    }

    /**
     * Binds each record through its holder. The list from showAttendance is stored by reference,
     * not copied.
     */
    class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {
        private ArrayList<AttendanceResponse.AttendanceRecord> records = new ArrayList<>();

        AttendanceAdapter(ArrayList<AttendanceResponse.AttendanceRecord> records) {
            this.records = records;
        }

        @Override
        public AttendanceAdapter.AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AttendanceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.prof_student_attendancelist_item,parent,false));
        }

        @Override
        public void onBindViewHolder(AttendanceAdapter.AttendanceViewHolder holder, int position) {
            holder.bindRecord(this.records.get(position));
        }

        @Override
        public int getItemCount() {
            return this.records.size();
        }

        @Override
        public long getItemId(int i) {
            // Returns the list size for every row, so no two rows get distinct ids.
            return this.records.size();
        }

        @Override
        public int getItemViewType(int i) {
            // Each position is its own view type, so RecyclerView reuses a holder only for the
            // same position, and a row never shows leftover text from another position.
            return i;
        }

        class AttendanceViewHolder extends RecyclerView.ViewHolder {
            TextView statusText;
            TextView lateText;
            TextView dateText;
            TextView typeText;
            TextView typeOtherText;
            TextView avgText;
            TextView avgTextSecond;
            TextView classType;
            LinearLayout workingLayout;
            TextView extraClassText;

            AttendanceViewHolder(final View view) {
                super(view);

                workingLayout=(LinearLayout)view.findViewById(R.id.workinglayout);
                avgText = (TextView) view.findViewById(R.id.avgtext);
                avgTextSecond = (TextView) view.findViewById(R.id.avgtext1);
                lateText = (TextView) view.findViewById(R.id.tv_late);
                statusText = (TextView) view.findViewById(R.id.tv_status);
                typeText = (TextView) view.findViewById(R.id.tv_type);
                typeOtherText = (TextView) view.findViewById(R.id.tv_typeo);
                dateText = (TextView) view.findViewById(R.id.date);
                classType = (TextView) view.findViewById(R.id.classtype);
                extraClassText = (TextView) view.findViewById(R.id.tv_extraclass);



                // The working-hours block starts visible. bindRecord may hide its text views but
                // never this layout.
                workingLayout.setVisibility(View.VISIBLE);



            }

            /**
             * Branches on kind "1", "2", "3" or other. For the first three, it copies in status,
             * typeOther, type and date, and sets lateText to "LATE", "ONTIME" or a blank. kind,
             * lateFlag and status must be non-null there, because equals is called on them.
             */
            void bindRecord(AttendanceResponse.AttendanceRecord record) {

                if (userData.isStatusOne()){

                    // totalText belongs to the activity, not to the row, so all rows share it.
                    totalText.setVisibility(View.INVISIBLE);
                    avgTextSecond.setVisibility(View.INVISIBLE);
                    avgText.setVisibility(View.INVISIBLE);

                }else{

                    // Written on every bind, so it shows the averages of the last row bound. With
                    // avgHours "7" and avgMinutes "30", the text is "Avg Working hrs:  7 hrs.30
                    // Mins", with two spaces after the colon.
                    totalText.setText("Avg Working hrs: "+" "+record.avgHours+" "+"hrs."+record.avgMinutes+" "+"Mins");
                    avgTextSecond.setText("Working hours:");


                }

                if (record.kind.equals("1")) {

                    Log.e("StudentAttendanceList" , "bind: "+ "normal" +record.kind+" "+record.status);

                    statusText.setText(record.status);
                    typeOtherText.setText(record.typeOther);
                    typeText.setText(record.type);
                    dateText.setText(record.date);


                    // For kind 1, late means lateFlag "1" with any status except A. With lateFlag
                    // "1" and status "X", this shows "LATE", while kind 2 would show a blank,
                    // because it also requires P.
                    if (record.lateFlag.equals("1")) {
                        if (!record.status.equalsIgnoreCase("A")) {
                            lateText.setText("LATE");

                        } else {
                            lateText.setText(" ");
                            statusText.setText(record.status);
                        }
                    } else {

                        if (record.status.equalsIgnoreCase("P")) {

                            Log.e("StudentAttendanceList" , "bind: "+ "normal" +" 2" +record.kind+" "+record.status);

                            lateText.setText("ONTIME");

                        } else {

                            lateText.setText(" ");
                            statusText.setText(record.status);
                        }
                    }
                        // With hours "8" and minutes "5", this reads "8 hrs.5 Mins".
                        avgText.setText(record.hours + " hrs." + record.minutes + " Mins");


                } else {
                     if (record.kind.equals("2")) {

                         statusText.setText(record.status);

                         typeOtherText.setText(record.typeOther);
                        typeText.setText(record.type);
                        dateText.setText(record.date);

                        // Kind 2 marks LATE only when the status is P; any other status gets a
                        // blank.
                        if (record.lateFlag.equals("1")) {

                            if (record.status.equalsIgnoreCase("P"))  {
                                lateText.setText("LATE");
                                Log.e("StudentAttendanceList" , "bind:1  fdasfasfasd");

                            }else{
                                lateText.setText(" ");
                                statusText.setText(record.status);
                                Log.e("StudentAttendanceList" , "bind:2  fdasfasfasd");

                            }

                        } else {
                            if (record.status.equalsIgnoreCase("P"))  {
                                lateText.setText("ONTIME");

                            }else{

                                lateText.setText(" ");
                                statusText.setText(record.status);
                            }
                        }
                        avgText.setText(record.hours + " hrs." + record.minutes + " Mins");

                    }
                    else if(record.kind.equals("3")){
                        Log.e("StudentAttendanceList" , "bind: "+ "Date"+record.date+" "+record.kind);
                        statusText.setText(record.status);
                        typeOtherText.setText(record.typeOther);
                        typeText.setText(record.type);
                        dateText.setText(record.date);
                        // Only kind 3 and unknown kinds show the extra-class label, and nothing
                        // here hides it again.
                        extraClassText.setVisibility(View.VISIBLE);


                        // Kind 3 tests for "0" first, so every lateFlag other than "0" is handled
                        // as late.
                        if (record.lateFlag.equals("0")) {
                            if (record.status.equalsIgnoreCase("P")) {

                                lateText.setText("ONTIME");

                            }else{

                                lateText.setText(" ");
                                statusText.setText(record.status);
                            }
                        } else {

                            if (record.status.equalsIgnoreCase("P"))  {
                                lateText.setText("LATE");

                            }else {
                                lateText.setText(" ");
                                statusText.setText(record.status);
                            }
                        }
                        avgText.setText(record.hours + " hrs." + record.minutes + " Mins");
                    }
                    else{
                         // Other kinds leave every text view as inflated and only show the
                         // extra-class label.
                         extraClassText.setVisibility(View.VISIBLE);

                     }


                }

            }
        }
    }

    /**
     * Both month views open the month picker, because layout_month has no break and falls through
     * to tv_all_month. Each year view opens the year picker.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.layout_month:
                Log.e("StudentAttendanceList" , "onClick:month " +"months");
            case R.id.tv_all_month:
                showMonthPicker();


                break;

            case R.id.layout_year:
                showYearPicker();
                Log.e("StudentAttendanceList" , "onClick:year " +"year");

                break;
            case R.id.tv_all_year:
                showYearPicker();

                break;
            case R.id.btn_Retry:
                retryButton.setVisibility(View.GONE);
                fetchAttendance();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.home, menu);
        MenuItem menuRefresh = menu.findItem(R.id.refresh);
        MenuItem menuItem = menu.findItem(R.id.menu_setting);
        // Both items are shown. Refresh opens the upload page instead of reloading the list.
        menuRefresh.setVisible(true);
        menuItem.setVisible(true);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Two separate checks run on the same id: the first handles settings and refresh, the
        // second handles up and help. Every item returns true, marking it as handled.
        if (item.getItemId() == R.id.menu_setting) {
            Intent rn = new Intent(context, SettingsPage.class);
            startActivity(rn);
        } else if (item.getItemId() == R.id.refresh) {
            openUploadPage();
        }
        int itemId = item.getItemId();
        // android.R.id.home is the action bar's up button, and it is handled as back.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_help) {
            Intent help = new Intent(context, Help.class);
            startActivity(help);
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Declared last but set in onCreate, and written by every row bind.
     */
    private TextView totalText;
}
