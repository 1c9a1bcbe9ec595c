/*
 * Gson target for class search results: a total plus pairs of class id and name, which
 * ClassListAdapter lists when it is created with type "st".
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResponse implements Serializable {

    @SerializedName("KsaxZm")
    public int total;

    @SerializedName("ksArat")
    public ArrayList<SearchedClass> searchedClasses;

    public class SearchedClass implements Serializable {

        @SerializedName("JuseNs")
        public String classId;

        @SerializedName("HudeNs")
        public String className;
    }
}
