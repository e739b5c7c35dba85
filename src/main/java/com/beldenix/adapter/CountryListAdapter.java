/*
 * Adapter for a country picker: each row is a CheckedTextView showing the country name, "+" and
 * its dialing code, with the flag drawn on the left. Rows are recycled through a ViewHolder stored
 * in the view tag. Selection is kept in two separate places: getView uses each Item's own selected
 * flag, and selectedPosition is a separate index that the adapter only stores. Items compare by
 * name, so a list of them can be sorted alphabetically.
 */
package com.beldenix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mLayout;
    private final int mTextView;
    /**
     * The caller's list is kept as is, not copied, so later changes to it show up in getCount and
     * getItem.
     */
    private final List<Item> mItems;

    private int selectedPosition = 0;

    public CountryListAdapter(Context context, int resource, int textViewResourceId, List<Item> objects) {
        this.mContext = context;
        this.mLayout = resource;
        this.mTextView = textViewResourceId;
        this.mItems = objects;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return this.getItems().size();
    }

    @Override
    public Item getItem(int position) {
        // A position at or past the end gives null instead of an exception; getView then leaves
        // the row's previous content in place.
        if (getCount() > position) {
            return this.getItems().get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only if its tag is a ViewHolder; any other view is inflated
        // fresh.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {

            LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent, the layout's root layout parameters are not applied.
            convertView = vi.inflate(mLayout, null);

            holder = new ViewHolder();
            holder.countryView = convertView.findViewById(this.mTextView);
            holder.countryView.setCompoundDrawablePadding(10);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item country = getItem(position);
        if (country != null) {
            // Example: name "France" and code 33 give the text "France +33".
            holder.countryView.setText(country.getName() + " +" + String.valueOf(country.code));

            Drawable flag = country.getFlag();
            holder.countryView.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);

            // recycled views must not keep the selection of a previous item
            holder.countryView.setSelected(country.isSelected());
        }

        return convertView;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public static class Item implements Comparable<Item> {
        private String name = "";
        private Drawable flag = null;
        private String iso = "";
        private Integer code = 0;
        private boolean isSelected = false;

        public Item(String name, Drawable flag, String iso, Integer code, Boolean selected) {
            this.name = name;
            this.flag = flag;
            this.iso = iso;
            this.code = code;
            // A null selected value counts as not selected.
            this.isSelected = Boolean.TRUE.equals(selected);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Drawable getFlag() {
            return flag;
        }

        public void setFlag(Drawable flag) {
            this.flag = flag;
        }

        public String getIso() {
            return iso;
        }

        public void setIso(String iso) {
            this.iso = iso;
        }

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @Override
        public int compareTo(Item item) {
            // Ordering uses String.compareTo, which is case-sensitive; a null argument or a null
            // own name gives 0, meaning equal.
            if (item != null && this.name != null) {
                return this.name.compareTo(item.name);
            } else {
                return 0;
            }
        }
    }

    public static class ViewHolder {
        public CheckedTextView countryView;
    }
}
