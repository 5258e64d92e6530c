/*
 * Feeds an autocomplete list from a list of strings and narrows it by case-insensitive substring
 * matching. The constructor keeps the given list as the shown items and a copy as the full set.
 * SuggestionFilter builds its matches from that copy on the filter's worker thread, and
 * publishResults swaps them into items, which getCount and getItem read.
 */
package app.exam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {
    private ArrayList items;
    private ArrayList allItems;
    private SuggestionFilter filter;

    /**
     * suggestions must be an ArrayList, or the cast throws ClassCastException. items shares that
     * list object, while allItems is a separate copy used as the source for every filter pass.
     */
    public SuggestionAdapter(Context context, int textViewResourceId,int unused, List suggestions) {
        super(context, textViewResourceId, suggestions);
        this.items = (ArrayList) suggestions;
        this.allItems = new ArrayList(this.items);
    }

    public int getCount() {
        return items.size();
    }

    public String getItem(int position) {
        return (String) items.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter();
        }
        return filter;
    }

    private class SuggestionFilter extends Filter {
        private final Object lock = new Object();

        protected FilterResults performFiltering(CharSequence chars) {
            FilterResults result = new FilterResults();

            // Protect potential race conditions when initializing allItems for the first time
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList(items);
                }
            }

            // For example, with allItems ["Fever", "Cough"] and input "EV", the filter text
            // becomes "ev"; "fever" contains it, so the result is ["Fever"] with count 1.
            if (chars != null && chars.length() != 0) {
                String filter = chars.toString().toLowerCase();
                ArrayList srcArray = allItems;
                int count = srcArray.size();
                ArrayList newArray = new ArrayList(count);
                for (int i = 0; i < count; i++) {
                    String item = (String) srcArray.get(i);
                    if (item.toLowerCase().contains(filter))
                        newArray.add(item);
                }
                result.values = newArray;
                result.count = newArray.size();
            } else {
                // No filter, restore original dataset
                synchronized (lock) {
                    // A new list is returned rather than allItems itself, so publishResults never
                    // makes items the same object as the full set.
                    ArrayList list = allItems;
                    ArrayList newValues = new ArrayList(list);
                    result.values = newValues;
                    result.count = newValues.size();
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence chars, FilterResults results) {
            if (results.values != null) {
                items = (ArrayList) results.values;
            } else {
                items = new ArrayList();
            }
            // An empty result calls notifyDataSetInvalidated, which tells the dropdown there is no
            // data rather than asking it to refresh.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
