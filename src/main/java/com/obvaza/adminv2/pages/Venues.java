/*
 * Runs the venue picker screen. On start it checks the network, sends a session check built by
 * Arcade to the Login endpoint, and only when the reply accepts both status and device does it
 * compare the app version with the server's and either offer an update or request the venue list
 * from api/web. The venue reply is parsed with Gson into MemberListResponse and shown in a
 * RecyclerView through the inner adapter, which the toolbar SearchView filters as the user types.
 * Failures go through showError, whose Retry button restarts the same chain from the session
 * check. Tapping a venue saves it in the session and, if the phone uses automatic time and time
 * zone, opens VenueClasses_Fixed.
 */
package com.obvaza.adminv2.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import app.model.MemberListResponse;
import app.prefs.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.arsenal.Arcade;
import com.obvaza.adminv2.arsenal.DateTimeUtils;
import com.obvaza.adminv2.arsenal.NetworkChecker;
import com.obvaza.adminv2.service.DailyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views found in onCreate, which later methods and callbacks use without null checks, so
 * onCreate must have run before any of them.
 */
public class Venues extends MenuActivity {
    private ProgressBar progressBar;
    private TextView errorText;
    Button retryButton;
    private RecyclerView venueList;
    private TextView profileText;
    private TextView versionText;
    VenueAdapter adapter;
    private AppPreferences session;
    /**
     * Supplies the base URL prefix from getText, the database name sent in the Database header,
     * and the venue beacon setting.
     */
    app.prefs2.AppPreferences config;
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;
    private Button submitButton;
    private Button cancelButton;
    /**
     * Last result of checkAutoTime; it keeps its previous value, false until first set, when a
     * setting cannot be read.
     */
    boolean autoTimeOk;
    LinearLayout loadingLayout;
    LinearLayout linearLayout;
    /**
     * Written by each VenueViewHolder constructor, so after the rows are built it holds the image
     * of the most recently created row; showTutorial highlights that view.
     */
    ImageView venueImage;
    /**
     * Refilled from Arcade.sessionCheck before every login attempt, both in onCreate and on Retry.
     */
    String[] authData;
    private FirebaseAnalytics analytics;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venues);

        // Two preference classes from different packages share the name AppPreferences, so the
        // second is written fully qualified.
        session = new AppPreferences(context);
        config = new app.prefs2.AppPreferences(context);

        progressBar = findViewById(R.id.pb);
        errorText = findViewById(R.id.err);
        retryButton = findViewById(R.id.btn_Retry);
        venueList = findViewById(R.id.rv);

        venueList.setLayoutManager(new LinearLayoutManager(context));
        profileText = findViewById(R.id.prof);
        versionText = findViewById(R.id.version);
        profileText.setText(session.getUserData().name);
        versionText.setText("v" + DateTimeUtils.getAppVersionName(context));
        analytics = FirebaseAnalytics.getInstance(this);
        SharedPreferences preferences = getSharedPreferences("runningclass", Context.MODE_PRIVATE);

        DailyService.startDailySync(context);
        loadingLayout = findViewById(R.id.linear1);
        linearLayout = findViewById(R.id.linearlayout);
        // Today's date from DateTimeUtils is stored under "date" in the "runningclass" preferences
        // each time the screen is created.
        preferences.edit().putString("date", DateTimeUtils.currentDate()).apply();

        // Without a connection no request is made and the error view offers Retry instead.
        if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
            loadingLayout.setVisibility(View.VISIBLE);
            // Only element 1 of the array from Arcade.sessionCheck is sent; it becomes the request body of
            // the Login call.
            authData = Arcade.sessionCheck(config.getDbName(), DateTimeUtils.nullToEmpty(session.getUserData().email),
                    getAppVersion(), session.getSessionKey());
            authenticate(authData[1].toString());

        } else showError("No internet connection");

    }


    /**
     * Posts the session-check body to the Login endpoint with a 60-second timeout and the database
     * name as a header, then decides from the reply whether to prompt for an update, ask for
     * re-login or load venues.
     */
    private void authenticate(String query) {

        Log.e("Venues", "Auth: " + query);
        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(config.getText() + "Login/UaBuDaTkN")
                .setTimeout(60000).setHeader("Content-Type", "application/json").setHeader("Database", config.getDbName())
                .setStringBody(query).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject json) {
                        Log.e("Venues", "kkkkkkkkkkk Auth :- " + json + "\n" + exception);
                        // A response with an exception, or a null body, shows the error with Retry.
                        if (json != null && exception == null) {
                            String status;
                            try {
                                JSONObject jsonObject = new JSONObject(String.valueOf(json));
                                // Both KsaxZm and UaSfBuT are read as strings. A reply without
                                // KsaxZm, or with any pair other than "1"/"1" and "1"/"0", leads
                                // to nothing more on screen. A reply with KsaxZm but no UaSfBuT
                                // throws and lands in the catch, which only logs.
                                if (json.has("KsaxZm")) {

                                    status = json.get("KsaxZm").getAsString();
                                    String validate = json.get("UaSfBuT").getAsString();

                                    if (status.equals("1") && validate.equals("1")) {
                                        // Only the first entry of the DrvUAv array is read; an
                                        // empty array throws and is only logged, so no venues are
                                        // requested.
                                        JSONArray jsonArray = jsonObject.getJSONArray("DrvUAv");
                                        JSONObject firstEntry = jsonArray.getJSONObject(0);
                                        String jsonString = firstEntry.toString();
                                        JSONObject jsonObject1 = new JSONObject(String.valueOf(jsonString));
                                        Log.e("Venues", "version : " + jsonObject1.getString("VeTaTvAd"));
                                        // versions are compared part by part as numbers
                                        String deviceVersion = getAppVersion();
                                        // As an example, device "2.1.9" and server "2.1.10" differ
                                        // first in 9 < 10, so the update dialog is shown. An
                                        // empty or non-numeric version makes parseInt throw, and
                                        // the catch below only logs it.
                                        String serverVersion = jsonObject1.getString("VeTaTvAd");
                                        Log.d("NewDeviceVer", deviceVersion);
                                        Log.d("NewServerVer", serverVersion);
                                        // Flag "N" lets Ignore in the update dialog carry on to
                                        // fetchVenues, so an older app version can still load
                                        // venues.
                                        if (DateTimeUtils.isNewerVersion(deviceVersion, serverVersion)) {
                                            showConfirmDialog("You are using " + getAppVersion() + " version,  " + jsonObject1.getString("VeTaTvAd") + " version is available. \n Do you want to download it.", "Update", "N");

                                        } else fetchVenues();

                                    } else if (status.equals("1") && validate.equals("0")) {
                                        // An empty flag and a button text other than "Update" give
                                        // a dialog with no Ignore button, so the only way out is
                                        // Relogin, which clears the session flags and opens Login.
                                        showConfirmDialog("Seems like you are using someone else's phone.\n Relogin to continue.", "Relogin", "");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.log("Upload", "Exception " + e.getMessage());
                            }
                        } else showError("Unable to fetch venues.");
                    }
                });

    }

    /**
     * Requests the venue list for the user's id and database while the loading view shows and
     * Retry is hidden. The reply is taken as plain text and parsed with Gson, so a body that is
     * not valid JSON ends in "Error occurred".
     */
    private void fetchVenues() {

        loadingLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        // As with login, element 1 of the Arcade.venues result is the request body. The session key
        // goes in the API_KEY header.
        final String[] values = Arcade.venues(session.getUserData().id, config.getDbName());

        AppLog.log("Venues", "Venues: " + Arrays.toString(values));

        LoadBuilder<Builders.Any.B> requestBuilder = Ion.with(this);
        requestBuilder.load(config.getText() + "api/web")
                .setTimeout(60000).setHeader("Content-Type", "application/json")
                .setHeader("API_KEY", session.getSessionKey()).setHeader("Database", config.getDbName())
                .setStringBody(values[1]).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("Venues", "onCompleted: abc  " + config.getText() + "api/web");
                        Log.e("Venues", "onCompleted: abc  " + config.getDbName());
                        Log.e("Venues", "onCompleted: " + e);
                        AppLog.log("Venues", "onSuccess: " + result + "\n" + values[1]);
                        Log.e("Venues", "onCompleted: " + values[1] + config.getText() + "api/web");
                        // A null result covers both a failed request and an empty reply; the
                        // exception is only logged and the message shown is fixed.
                        if (result != null) {
                            try {
                                loadingLayout.setVisibility(View.GONE);
                                Gson parser = new Gson();
                                final MemberListResponse response = parser.fromJson(result, MemberListResponse.class);


                                // total acts as a result code: 1 means members holds the venues,
                                // 403 gives a generic message, and 0 or any other value shows "No
                                // venues found...". A null members list with total 1 throws inside
                                // showVenues and is caught below as "Error occurred".
                                if (response.total == 1) {
                                    showVenues(response.members);
                                } else if (response.total == 0) {
                                    showError("No venues found...");
                                } else if (response.total == 403) {
                                    showError("Something went wrong...");
                                } else {
                                    showError("No venues found...");
                                }
                            } catch (Exception g) {
                                g.printStackTrace();
                                Log.e("Venues", "onCompleted: " + g.getMessage());
                                showError("Error occurred");
                            }
                        } else showError("Unable to fetch venues.");
                    }
                });
    }

    /**
     * Typing before the list has loaded does nothing, because no adapter exists yet.
     */
    private void filterVenues(String query) {
        if (adapter != null) adapter.filter(query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // Upload, help and reload are hidden on this screen, leaving search and the rest of the
        // shared search menu.
        MenuItem item = menu.findItem(R.id.Upload);
        item.setVisible(false);
        MenuItem item1 = menu.findItem(R.id.menu_help);
        item1.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.reload_data);
        item2.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);

        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.BLACK);
        searchEditText.setTextColor(Color.BLACK);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        // Zero-size layout params together with GONE make the magnifier icon take no space in the
        // expanded search field.
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        searchIcon.setVisibility(View.GONE);
        androidx.appcompat.widget.AppCompatImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        searchView.requestFocus();
        searchView.setFocusable(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // Filtering runs on every text change; returning false leaves SearchView its
                // default handling.
                filterVenues(query);
                return false;
            }


            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only logs, since the list was already filtered by the change
                // callback.
                Log.e("Venues", "onQueryTextSubmit: " + s);
                return false;
            }
        });
        return true;
    }


    /**
     * Returns the installed versionName, or an empty string if the package lookup throws; the
     * result is sent in the session check and compared with the server version.
     */
    private String getAppVersion() {
        String appVersion;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "";
        }

        return appVersion;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.menu_setting) {
            intent = new Intent(context, SettingsPage.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.Upload) {
            intent = new Intent(context, Upload_Attandance.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_help) {
            intent = new Intent(context, Help.class);
            startActivity(intent);
        }
        // Returns true for every item, including ones not matched above, so no item reaches the
        // default handling.
        return true;
    }

    /**
     * With at least one venue the error views give way to the list; a new adapter replaces any
     * earlier one, so a reload shows the full list again even if search text remains.
     */
    private void showVenues(ArrayList<MemberListResponse.MemberRecord> items) {
        progressBar.setVisibility(View.GONE);
        if (items.size() > 0) {
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            venueList.setVisibility(View.VISIBLE);
            adapter = new VenueAdapter(items);
            venueList.setAdapter(adapter);
            // The venue-type question is asked only while the stored choice is exactly "YesNo";
            // showVenueTypeDialog replaces that value at once, so it is asked a single time.
            if (session.getVenueSelect().equals("YesNo")) {
                showVenueTypeDialog();
            }

        } else showError("No venues found...");
    }

    /**
     * Shows the error text and Retry in place of the list. Messages starting with "Unable to
     * resolve host" or "Forbidden" are replaced with friendlier text, and all others are shown as
     * given. The Retry listener is set again on each call, replacing the previous one.
     */
    private void showError(String error) {
        linearLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        venueList.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (error.startsWith("Unable to resolve host")) {
            errorText.setText("No internet connection");
        } else if (error.startsWith("Forbidden")) {
            errorText.setText("Please Try again");
        } else {
            errorText.setText(error);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each Retry logs a venue_info analytics event with the user's id, email and
                // status before trying again.
                Bundle bundle = new Bundle();
                bundle.putString("college_id", session.getUserData().id);
                bundle.putString("user_id", session.getUserData().email);
                bundle.putString("user_type", session.getUserData().status);
                analytics.logEvent("venue_info", bundle);
                venueList.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);


                // Retry repeats the start-up chain of a fresh session check and login rather than
                // asking for venues directly, so the version and device checks run again.
                if (NetworkChecker.hasInternetConnection(getApplicationContext())) {
                    authData = Arcade.sessionCheck(config.getDbName(), DateTimeUtils.nullToEmpty(session.getUserData().email),
                            getAppVersion(), session.getSessionKey());
                    authenticate(authData[1].toString());
                } else {
                    showError("No internet connection");
                }
            }
        });

    }

    /**
     * Opens the given app if it has a launch intent, otherwise its store page; NEW_TASK is added
     * in both cases.
     */
    public void launchApp(String appPackageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
        }
        startActivity(intent);
    }

    /**
     * Builds a non-cancelable dialog from the attendance confirm layout. A btnTxt of "Update", in
     * any case, shows Ignore and makes the main button open the store page; any other text hides
     * Ignore and makes the main button log the user out. falg only decides whether Ignore goes on
     * to fetchVenues.
     */
    private void showConfirmDialog(String txt, String btnTxt, final String falg) {
        dialogBuilder = new AlertDialog.Builder(this);
        final View confirmPopupView = getLayoutInflater().inflate(R.layout.activity_before_markattendance, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(confirmPopupView);
        TextView name = confirmPopupView.findViewById(R.id.name);
        TextView success = confirmPopupView.findViewById(R.id.sucess);
        success.setVisibility(View.VISIBLE);
        success.setText(txt);
        name.setTextColor(getResources().getColor(R.color.success));
        submitButton = confirmPopupView.findViewById(R.id.dbtn_submit);
        cancelButton = confirmPopupView.findViewById(R.id.dbtn_cancel);
        cancelButton.setText("Ignore");
        if (btnTxt.equalsIgnoreCase("Update")) {
            cancelButton.setVisibility(View.VISIBLE);
        } else cancelButton.setVisibility(View.GONE);
        submitButton.setText(btnTxt);
        submitButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // The click logs a Venues_Info analytics event with the college id, email and status
        // before acting.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("college_id", session.getUserData().id);
                bundle.putString("user_id", session.getUserData().email);
                bundle.putString("user_type", session.getUserData().status);
                analytics.logEvent("Venues_Info", bundle);
                // dialog is the field assigned just before show, so this dismisses the current
                // dialog unless a newer one has replaced the field.
                dialog.dismiss();
                if (btnTxt.equalsIgnoreCase("Update")) {
                    // The app's own package always has a launch intent, so the store page is opened.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obvaza.adminv2")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    // These session flags are reset and the logged-in state cleared before Login
                    // starts.
                    session.setMarkAtt(true);
                    session.setBlueAtt(false);
                    session.setQuesAns(false);
                    session.setPassCode(false);
                    session.setDbtn(false);
                    session.setLoggedIn(false);
                    startActivity(new Intent(context, Login.class));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the update dialog passes "N", so Ignore there continues to the venue list;
                // in other dialogs Ignore is hidden.
                if (falg.equalsIgnoreCase("N")) {
                    fetchVenues();

                }
                dialog.dismiss();
            }
        });

        // The field must be assigned before any button can be pressed, because both handlers
        // dismiss through it.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume as well as in onCreate, so a first launch calls it twice.
        DailyService.startDailySync(getApplicationContext());
    }

    /**
     * Keeps two lists. items is what is shown and is the same list object passed in, while
     * allItems is a copy made once in the constructor, from which filter rebuilds items.
     */
    class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.VenueViewHolder> {
        private ArrayList<MemberListResponse.MemberRecord> allItems = new ArrayList<>();
        private ArrayList<MemberListResponse.MemberRecord> items = new ArrayList<>();

        /**
         * Since items is the caller's list, filter clears and refills the response's members list
         * itself, while allItems stays the full set.
         */
        VenueAdapter(ArrayList<MemberListResponse.MemberRecord> items) {
            this.items = items;
            allItems.addAll(items);
        }



        /**
         * Because each row has its own view type, a holder is only reused for the same position,
         * so onCreateViewHolder runs for every row that appears.
         */
        @Override
        public int getItemViewType(int position) {
            return position; // every position gets its own view type
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.size();
        }

        @Override
        public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VenueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_item, parent, false));
        }

        @Override
        public void onBindViewHolder(VenueViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        class VenueViewHolder extends RecyclerView.ViewHolder {
            private CardView cardView;
            TextView nameText;

            VenueViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_venue_name);
                cardView = itemView.findViewById(R.id.lcv);
                // This writes the activity's venueImage field, not a holder field, so the last
                // created row wins.
                venueImage = itemView.findViewById(R.id.iv_venue);
            }

            /**
             * The row shows record.phone as the venue name; the click stores phone as venue name,
             * name as venue id and, for a fixed venue, email as the beacon setting.
             */
            void bind(final MemberListResponse.MemberRecord record) {
                nameText.setText(record.phone);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("college_id", session.getUserData().id);
                        bundle.putString("user_id", session.getUserData().email);
                        bundle.putString("user_type", session.getUserData().status);
                        analytics.logEvent("venue_info", bundle);
                        session.setVenueName(record.phone);
                        session.setVenueId(record.name);
                        // "Yes" is the answer stored for Remain Fixed in showVenueTypeDialog.
                        if (session.getVenueSelect().equals("Yes")) {
                            config.setVenueBeacons(record.email);
                        }
                        Arcade.sessionCheck(config.getDbName(), DateTimeUtils.nullToEmpty(session.getUserData().email),
                                getAppVersion(), session.getSessionKey());

                        // Navigation happens only with automatic date, time and zone on; otherwise
                        // checkAutoTime has already shown its alert and nothing opens. For "Yes"
                        // no extra is sent, while "No" and any other value pass the record under
                        // "z".
                        if (checkAutoTime()) {
                            if (session.getVenueSelect().equals("No")) {
                                context.startActivity(new Intent(context, VenueClasses_Fixed.class).putExtra("z", record));

                            } else if (session.getVenueSelect().equals("Yes")) {
                                context.startActivity(new Intent(context, VenueClasses_Fixed.class));
                            }else {
                                context.startActivity(new Intent(context, VenueClasses_Fixed.class).putExtra("z", record));
                            }
                        }
                    }
                });
            }


        }

        /**
         * The query is lowercased with the default locale, and records are kept if their
         * lowercased phone contains it. For example "Hall" becomes "hall" and keeps "Main Hall".
         * An empty query restores all of allItems, and the whole list is redrawn each time.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            items.clear();
            if (charText.length() == 0) {
                items.addAll(allItems);
            } else {
                for (MemberListResponse.MemberRecord record : allItems) {
                    if (record.phone.toLowerCase(Locale.getDefault()).contains(charText)) {
                        items.add(record);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * "No" is stored before the dialog shows, so the question is not asked again even if the
     * screen closes before an answer; each button then saves its own answer and starts the
     * tutorial.
     */
    private void showVenueTypeDialog() {
        session.setVenueSelect("No");
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Hi " + session.getUserData().name);
        builder.setCancelable(false);
        builder.setMessage("We just wanted to know that whether the venue in this device 'Remain fixed' or 'Might change' in future?\n( Please select a suitable option ) ");
        // "Might Change" stores "No", so venue clicks pass the record to VenueClasses_Fixed.
        builder.setPositiveButton("Might Change", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                session.setVenueSelect("No");
                showTutorial();
                dialog.dismiss();
            }
        });
        // "Remain Fixed" stores "Yes", so venue clicks also save the beacon data and open
        // VenueClasses_Fixed without the record.
        builder.setNegativeButton("Remain Fixed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                session.setVenueSelect("Yes");
                showTutorial();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Reads both global settings. If either is not 1, it shows an alert that leads to the date
     * settings and returns false. If a setting is missing, the exception is only printed and the
     * previous value of autoTimeOk is returned.
     */
    public boolean checkAutoTime() {
        try {
            int val1 = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
            int val2 = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            if (val1 != 1 || val2 != 1) {
                DateTimeUtils.showAlertThenStart(context, "Please make sure your phone's date, time and timezone are set to automatic.", new Intent(Settings.ACTION_DATE_SETTINGS));
                autoTimeOk = false;
            } else autoTimeOk = true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoTimeOk;
    }

    /**
     * Runs only when both the version label and the last row's venue image are attached to the
     * window; it then highlights them one after the other with a 500 ms delay, under the sequence
     * id "001".
     */
    public void showTutorial() {
        if (context != null)

            if (versionText.isAttachedToWindow() && venueImage.isAttachedToWindow()) {
                uk.co.deanwild.materialshowcaseview.ShowcaseConfig showcaseConfig = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
                showcaseConfig.setDelay(500L);
                uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this, "001");
                sequence.setConfig(showcaseConfig);
                sequence.addSequenceItem(versionText, "This is the app version your are using currently ", "GOT IT");
                sequence.addSequenceItem(venueImage, "Please select a venue in order to start taking attendance", "GOT IT");
                sequence.start();
            }

    }
}
