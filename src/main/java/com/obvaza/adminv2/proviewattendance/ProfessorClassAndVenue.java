/*
 * Lists the professor's classes stored in the local database, with no network step. Rows appear
 * through the inner VenueAdapter when the query returns rows, and error text replaces the list
 * otherwise. Each row's class area opens ProfessorStudentList, passing a subject entry built from
 * that row's record.
 */
package com.obvaza.adminv2.proviewattendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseManager;
import app.prefs.AppPreferences;

import com.obvaza.adminv2.R;

import java.util.ArrayList;

public class ProfessorClassAndVenue extends AppCompatActivity {
    private ProgressBar progressBar;
    private Context context=this;
    private RecyclerView venueList;
    private TextView errorText;
    private DatabaseManager database;
    /**
     * Starts empty and is replaced by the database result in onCreate when that result has rows.
     */
    ArrayList<StudentDetails> venues =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professor_class_and_venue);

        database = new DatabaseManager(context);
        AppPreferences session = new AppPreferences(context);

        progressBar=(ProgressBar)findViewById(R.id.pb);
        errorText=(TextView)findViewById(R.id.err);
        venueList=(RecyclerView)findViewById(R.id.rv);


        venueList.setLayoutManager(new LinearLayoutManager(context));
        // The list appears only when getProfClasses returns at least one row. An empty result
        // shows "No venues found..." instead.
        if (database.getProfClasses().size()!=0){
            progressBar.setVisibility(View.GONE);
            venues=database.getProfClasses();
            errorText.setVisibility(View.GONE);
            venueList.setVisibility(View.VISIBLE);
            venueList.setAdapter(new VenueAdapter(venues));
            Log.e("ProfessorClassAndVenue", "onCreate: datbase called " );
        }else {

            showError("No venues found...");
        }
    }

    /**
     * Hides both the spinner and the list so that only the message is visible.
     */
    private void showError(String cause) {
        progressBar.setVisibility(View.GONE);
        venueList.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(cause);
    }

    /**
     * Adapts the given record list to rows, holding the list reference passed to its constructor.
     */
    class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.VenueViewHolder>{
        private ArrayList<StudentDetails> venues=new ArrayList<>();

        VenueAdapter(ArrayList<StudentDetails> venues){
            this.venues=venues;
        }


        @Override
        public int getItemCount() {
            return venues.size();
        }

        @Override
        public void onBindViewHolder( VenueViewHolder holder, int position) {
            final StudentDetails details;
            // Each position binds the record at that index, so row order follows the database
            // result.
            details=venues.get(position);
            holder.bind (details);
        }

        @Override
        public  VenueViewHolder onCreateViewHolder( ViewGroup parent,int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            return new VenueViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(
                            R.layout.professorvenue_item, parent, false));
        }



        /**
         * Caches one row's two labels and its tappable class area so binding does no repeated
         * lookups.
         */
        class VenueViewHolder extends RecyclerView.ViewHolder {
            TextView venueNameText,classNameText;
            LinearLayout classLayout;

            VenueViewHolder( View itemView) {
                super(itemView);
                venueNameText = (TextView) itemView.findViewById( R.id.tv_venue_name);
                classNameText = (TextView) itemView.findViewById( R.id.tv_class_name);
                classLayout=(LinearLayout)itemView.findViewById(R.id.class_id_layout);
            }


            /**
             * The class row shows details.semester and the venue row shows details.email. The
             * record goes on to the next screen as the class entry under the extra key "z".
             */
            void bind( final StudentDetails details) {
                classNameText.setText(details.semester);
                venueNameText.setText(details.email);

                // Only the class area responds to taps; the venue label has no listener.
                classLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("ProfessorClassAndVenue", "onClick:  coming soon"+ details.section );
                        // The SubjectEntry constructor gets semester, address, section and email
                        // in its first, second, fourth and fifth slots, with null in the rest. The
                        // activity context starts the next screen directly.
                        context.startActivity(new Intent(context,ProfessorStudentList.class).putExtra("z",new app.model.SubjectListResponse.SubjectEntry(details.semester, details.address, null, details.section, details.email, null, null, null, null, null)));
                    }
                });

            }
        }
    }
}
