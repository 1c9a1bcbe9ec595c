/*
 * Shows class names in a RecyclerView from one of two lists, and opens OnlineStudents for the
 * tapped class. The constructor used decides the source: the two-argument one fills items, and the
 * three-argument one fills searchedItems and sets listType. getItemCount and onBindViewHolder both
 * test listType for "st", so they always read the same list. Each bind overload puts its item into
 * the Intent under its own extra key.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ClassListResponse;
import app.model.SearchResponse;

import com.obvaza.adminv2.R;
import com.obvaza.adminv2.arsenal.AppLog;
import com.obvaza.adminv2.pages.OnlineStudents;

import java.util.ArrayList;

public class ClassListAdapter extends RecyclerView.Adapter<ClassListAdapter.ClassViewHolder> {

    private Context context;
    /**
     * Each constructor replaces only one of the two lists, so the other keeps this empty list.
     */
    private ArrayList<ClassListResponse.ClassItem> items = new ArrayList<>();
    private ArrayList<SearchResponse.SearchedClass> searchedItems = new ArrayList<>();
    /**
     * Only the exact value "st" selects searchedItems; null or any other string selects items. The
     * two-argument constructor leaves it null.
     */
    private String listType;

    public ClassListAdapter(Context context, ArrayList<ClassListResponse.ClassItem> items) {
        this.context = context;
        this.items = items;
        this.listType = this.listType;
    }

    public ClassListAdapter(Context context, ArrayList<SearchResponse.SearchedClass> searchedItems, String type) {
        this.context = context;
        this.searchedItems = searchedItems;
        this.listType = type;
    }

    @Override
    public int getItemCount() {
        // This test must pick the same list as onBindViewHolder, or a position that is valid for
        // one list could run past the end of the other.
        if (listType != null && listType.equals("st")) {
            return searchedItems.size();
        } else {
            return items.size();
        }
    }

    @Override
    public void onBindViewHolder(ClassViewHolder holder, int pos) {

        if (listType != null && listType.equals("st")) {
            holder.bindClassItem(searchedItems.get(pos));
        } else {
            holder.bindClassItem(items.get(pos));
        }
    }

    @Override
    public ClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both kinds of row share one layout, so viewType is not checked.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_class_item, parent, false);

        return new ClassViewHolder(view);
    }

    class ClassViewHolder extends RecyclerView.ViewHolder {

        TextView classNameView;

        ClassViewHolder(View itemView) {
            super(itemView);
            classNameView = itemView.findViewById(R.id.tv_class_name);
        }

        void bindClassItem(ClassListResponse.ClassItem item) {
            classNameView.setText(item.className);
            classNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLog.log("jjjjjjjjj", item.classId);

                    Intent intent = new Intent(context, OnlineStudents.class);
                    // Key "z" carries a ClassItem and "zz" carries a SearchedClass, so each kind
                    // of row puts its item under a different key.
                    intent.putExtra("z", item);

                    context.startActivity(intent);
                }
            });

        }

        /**
         * Works like the ClassItem overload, but logs the class name instead of an id and uses the
         * extra key "zz".
         */
        void bindClassItem(SearchResponse.SearchedClass item) {
            classNameView.setText(item.className);
            classNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLog.log("jjjjjjjjj", item.className);

                    Intent intent = new Intent(context, OnlineStudents.class);
                    intent.putExtra("zz", item);

                    context.startActivity(intent);
                }
            });

        }
    }
}
