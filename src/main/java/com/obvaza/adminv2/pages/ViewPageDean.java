/*
 * A search screen for classes or workplaces and for students or employees. At start a dialog the
 * user cannot cancel sets isSearchMode_Workplace. A query submitted in the toolbar SearchView is
 * checked for connectivity and sent to fetchWorkplace or fetchStudents. These build a request with
 * Arcade, post it through PostJsonTask with the session key, parse the JSON reply with Gson, and
 * switch the shared progress, list, error text and retry views. The options menu also shows how
 * many locally stored attendance entries are not uploaded, counted on a background thread.
 */
package com.obvaza.adminv2.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import app.model.AttendanceEntry;
import app.model.ClassListResponse;
import app.model.SearchResponse;
import app.model.UserRecord;
import app.database.DatabaseManager;
import app.listeners.DataCallback;
import app.prefs.AppPreferences;
import app.adapter.ClassListAdapter;
import me.drakeet.support.toast.ToastCompat;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DeviceUtils;
import com.obvaza.adminv2.arsenal.PostJsonTask;

import java.util.ArrayList;

public class ViewPageDean extends AppCompatActivity {
    private AppPreferences session;
    private TextView errorText;
    private Context context = this;
    private RecyclerView rw_result;
    private ProgressBar progressBar;
    Button btnRetry;
    /**
     * True selects class/workplace search and false selects student/employee search. The dialog
     * sets it, each submit reads it, and the "No ... Found" wording also depends on it.
     */
    private boolean isSearchMode_Workplace = true;
    /**
     * The un-uploaded counter menu entry. It stays null until onCreateOptionsMenu assigns it, and
     * refreshLiveData writes to it.
     */
    MenuItem item;
    DatabaseManager database;
    /**
     * Replaced whole by the worker thread in refreshLiveData and then read on the UI thread to
     * size the menu title.
     */
    ArrayList<app.model.AttendanceRecord> pendingAttendance = new ArrayList<>();

    /**
     * Shows the error text and retry button in place of the list, translating known error
     * prefixes. For example "Unable to resolve host ..." becomes "No internet connection" and any
     * text starting "Forbidden" becomes "Please Try again". Any other cause is shown as given.
     */
    private void showErrorLayout(String cause) {
        progressBar.setVisibility(View.GONE);
        rw_result.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        if (cause.startsWith("Unable to resolve host"))
            errorText.setText("No internet connection");
        else if (cause.startsWith("Forbidden"))
            errorText.setText("Please Try again");
        else {
            errorText.setText(cause);
        }
    }


    /**
     * The list and progress views change either way, but the adapter is replaced only while
     * workplace mode is still selected.
     */
    private void showWorkplaceList(ArrayList<ClassListResponse.ClassItem> workplaces) {
        rw_result.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        if (isSearchMode_Workplace)
            rw_result.setAdapter(new ClassListAdapter(context, workplaces));
    }


    /**
     * Starts the class/workplace search for param, stamped with the user's id, email and local
     * date. The reply comes back through the DataCallback below.
     */
    private void fetchWorkplace(String param) {
        progressBar.setVisibility(View.VISIBLE);
        final UserRecord userData = session.getUserData();
        // Only the first three entries returned by Arcade.classSearch are used, as the first three
        // task arguments.
        String[] url = com.obvaza.adminv2.arsenal.Arcade.classSearch(param, userData.id, userData.email, com.obvaza.adminv2.arsenal.DeviceUtils.currentDateLocal());

        final PostJsonTask getClassList = new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String output) {
                Log.e("ViewPageDean", "onSuccess:ViewPageDeans " + output);

                // A null output changes no view, so the progress bar shown at the end of
                // fetchWorkplace stays visible.
                if (output != null) {
                    try {
                        ClassListResponse model = new Gson().fromJson(output, ClassListResponse.class);

                        // The list is shown only when total is exactly 1. Otherwise the message
                        // depends on the user. A status-three user in workplace mode sees "No
                        // Workplace Found", while another user in student mode sees "No Student
                        // Found".
                        if (model.total == 1)
                            showWorkplaceList(model.classes);
                        else if (userData.isStatusThree())
                            showMessage(String.format("No %s Found",
                                    isSearchMode_Workplace ? "Workplace" : "Employee"));
                        else
                            showMessage(String.format("No %s Found",
                                    isSearchMode_Workplace ? "Class" : "Student"));
                    } catch (Exception ex) {
                        // Any parse or display failure ends in the error layout with a fixed
                        // message rather than the exception text.
                        ex.printStackTrace();
                        showErrorLayout("Something went wrong");
                    }
                }
            }

            @Override
            public void onError(String error) {
                AppLog.log("ViewPageDean", "onError: " + error);
                // Only the spinner is hidden here. The list, error text and retry button remain as
                // hidden at the end of fetchWorkplace, and a short toast (duration 0) explains the
                // failure.
                progressBar.setVisibility(View.GONE);

                if (error.startsWith("Unable to resolve host"))
                    ToastCompat.makeText(getApplicationContext(),
                            "No internet connection",
                            0)
                            .show();
                else
                    ToastCompat.makeText(getApplicationContext(), "Something went wrong",
                            0)
                            .show();
            }
        });

        // The session key travels as the fourth task argument after the three request parts.
        getClassList.execute(url[0], url[1], url[2], session.getSessionKey());

        // Clears earlier results and any error while the request runs. The callback later reveals
        // the list or a message.
        rw_result.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showWorkplaceList, this sets the adapter regardless of the current mode. It uses the
     * constructor that takes the extra "st" argument.
     */
    private void showClassList(ArrayList<SearchResponse.SearchedClass> searchedClasses) {
        rw_result.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        rw_result.setAdapter(new ClassListAdapter(context, searchedClasses, "st"));
    }

    /**
     * Same flow as fetchWorkplace, but for the employee/student search via callNative22. Here
     * errors show the error layout with the retry button.
     */
    private void fetchStudents(String text) {
        progressBar.setVisibility(View.VISIBLE);
        final UserRecord userData = session.getUserData();
        String[] url = com.obvaza.adminv2.arsenal.Arcade.studentSearch(text, userData.id, userData.email, DeviceUtils.currentDateLocal());

        final PostJsonTask getClassList = new PostJsonTask(new DataCallback() {
            @Override
            public void onSuccess(String output) {
                // As in fetchWorkplace, a null output leaves the views in their loading state.
                if (output != null) {
                    try {
                        SearchResponse model = new Gson().fromJson(output, SearchResponse.class);

                        // Same rule as the workplace search: only a total of exactly 1 shows the
                        // list, and any other value shows a "No ... Found" message.
                        if (model.total == 1)
                            showClassList(model.searchedClasses);
                        else if (userData.isStatusThree())
                            showMessage(String.format("No %s Found",
                                    isSearchMode_Workplace ? "Workplace" : "Employee"));
                        else
                            showMessage(String.format("No %s Found",
                                    isSearchMode_Workplace ? "Class" : "Student"));
                    } catch (Exception e) {
                        // A parse failure goes through showMessage, so the retry button appears
                        // with the generic text.
                        e.printStackTrace();
                        showMessage("Error occurred");
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.e("ViewPageDean", "onError: " + error);
                // The raw error string goes through the prefix translation in showErrorLayout.
                showErrorLayout(error);
            }
        });

        getClassList.execute(url[0], url[1], url[2], session.getSessionKey());

        // Unlike fetchWorkplace, the retry button keeps whatever visibility it had while this
        // request runs.
        rw_result.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Same layout as showErrorLayout, but the text is shown unchanged. Retry stays available for
     * the "No ... Found" cases and the offline notice.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        rw_result.setVisibility(View.GONE);

        errorText.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.VISIBLE);

        errorText.setText(message);
    }

    /**
     * Labels follow the user's status, but both variants map choice 0 to workplace/class mode and
     * choice 1 to employee/student mode. Item 0 is preselected, matching the field's default of
     * true, and the dialog cannot be cancelled.
     */
    private void showSearchModeDialog() {
        final UserRecord userData = session.getUserData();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (userData.isStatusThree()) {
            CharSequence[] items = {"Entering Workplace Name", "Entering Employee Name"};

            builder.setTitle("Search by: ").setCancelable(false).setSingleChoiceItems(items, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            isSearchMode_Workplace = item == 0;
                            dialog.dismiss();
                        }
                    });
        } else {
            CharSequence[] items = {"Entering Class Name", "Entering Student Name"};

            builder.setTitle("Search by: ").setCancelable(false).setSingleChoiceItems(items, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            isSearchMode_Workplace = item == 0;
                            dialog.dismiss();
                        }
                    });
        }
        builder.show();
    }

    /**
     * Counts attendance records not uploaded on a worker thread, then updates the menu entry on
     * the UI thread. For example three pending records give the title "Un-Uploaded (3)", and none
     * hides the entry.
     */
    private void refreshLiveData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database query runs off the main thread; only its result is handed to the UI
                // thread.
                pendingAttendance = database.getAttendanceNotUploaded("0");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingAttendance.size() > 0) {
                            item.setVisible(true);
                            item.setTitle("Un-Uploaded (" + pendingAttendance.size() + ")");
                        } else {
                            item.setVisible(false);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // A fresh instance of this screen is started before the default handling finishes the
        // current one. Back therefore reopens the search screen and shows the mode dialog again.
        Intent intent = new Intent(getApplicationContext(), ViewPageDean.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound and the database opened before showSearchModeDialog, because the
        // dialog's choices and later searches rely on them.
        setContentView(R.layout.activity_view_page_dean);


        session = new AppPreferences(context);
        errorText = (TextView) findViewById(R.id.err);
        btnRetry = (Button) findViewById(R.id.btn_Retry);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        rw_result = (RecyclerView) findViewById(R.id.rv);
        database = new DatabaseManager(context);
        // The spinner starts hidden; nothing loads until a query is submitted.
        progressBar.setVisibility(View.GONE);
        rw_result.setLayoutManager(new LinearLayoutManager(context));
        showSearchModeDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem search = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) search.getActionView();
        searchView.setIconifiedByDefault(false);


        //get the edittext from the SearchView
        EditText searchEdit = searchView.findViewById(R.id.search_src_text);
        // The white text and hint suit a dark toolbar behind the search field.
        searchEdit.setHintTextColor(Color.WHITE); //change the hint color
        searchEdit.setTextColor(Color.WHITE); //change typetext color

        ImageView magImage = searchView.findViewById(R.id.search_mag_icon);
        //change the size of the icon
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // Zero-size layout params together with GONE remove the magnifier from the search field's
        // row entirely.
        magImage.setVisibility(View.GONE);
        AppCompatImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        searchClose.setImageResource(R.drawable.ic_close_black_24dp);

        searchView.requestFocus();
        searchView.setFocusable(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.e("ViewPageDean", "onQueryTextSubmit: " + s);
                // Offline submits never start a request; they go straight to the message layout
                // with retry shown.
                if (DeviceUtils.isConnected(context)) {
                    if (isSearchMode_Workplace)
                        fetchWorkplace(s);
                    else
                        fetchStudents(s);
                } else showMessage("No Internet Connection...");
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });
        // Retry submits the current query again.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-setting the same query with submit true calls onQueryTextSubmit again, so a
                // retry uses whichever mode is current.
                searchView.setQuery(searchView.getQuery(), true);
            }
        });

        // The menu entry is assigned before refreshLiveData runs, because that method's UI-thread
        // step writes to it.
        item = menu.findItem(R.id.refresh_new);
        item.setVisible(false);

        refreshLiveData();
        return true;
    }

    /**
     * Back goes to onBackPressed; any other key keeps its default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_BACK is a static KeyEvent constant reached here through the event instance.
        if (keyCode == event.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Settings, help and upload each open their own screen. True is returned for every item,
     * including any not matched here, so no item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            Intent in = new Intent(context, SettingsPage.class);
            startActivity(in);

        } else if (item.getItemId() == R.id.menu_help) {
            Intent in = new Intent(context, com.obvaza.adminv2.pages.Help.class);
            startActivity(in);
        } else if (item.getItemId() == R.id.Upload) {
            Intent in = new Intent(getApplicationContext(), com.obvaza.adminv2.pages.Upload_Attandance.class);
            startActivity(in);
        }
        return true;
    }
}
