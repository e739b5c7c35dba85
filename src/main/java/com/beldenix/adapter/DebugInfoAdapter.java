/*
 * List adapter for a debug screen that keeps one ready-made view per row instead of recycling
 * views. The constructor installs the adapter on its ListView and routes row clicks to the
 * OnClickListener stored in each row view's tag. Rows come either from callers or from
 * addListItem, which inflates the platform two-line layout. toString turns the rows into numbered
 * plain text.
 */
package com.beldenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DebugInfoAdapter extends BaseAdapter {
    private List<View> views;
    private Context context;

    public DebugInfoAdapter(ListView listView) {
        views = new ArrayList<>();
        context = listView.getContext();
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Run the onClickListener set with the item if it exists
                View listItemView = views.get(position);
                // Each row's tag must be null or an OnClickListener; views added through addViews
                // or setViews keep their own tag, and any other type fails this cast.
                View.OnClickListener onClickListener = (View.OnClickListener) listItemView.getTag();
                if (onClickListener != null) {
                    // The listener receives the clicked row view, not the list.
                    onClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int section = 1;

        for (View listItem : views) {
            // Handle titles
            TextView titleView = listItem.findViewById(android.R.id.text1);
            // Only rows that have a text1 view get a number, so numbering counts titled rows.
            if (titleView != null) {
                builder.append(section);
                builder.append(". ");
                builder.append(titleView.getText());
                builder.append("\n");
                section++;
            }

            // Handle subtitles
            View subTitleView = listItem.findViewById(android.R.id.text2);
            // Example: row "Build" with subtitle "debug" followed by row "Server" with no subtitle
            // gives "1. Build\ndebug\n2. Server\n\n"; the two-line layout always has text2, so an
            // unset subtitle still adds an empty line.
            if (subTitleView != null) {
                builder.append(((TextView) subTitleView).getText());
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    public void addView(View view) {
        addView(view, null);
    }

    public void addView(View view, View.OnClickListener onClickListener) {
        views.add(view);

        // A null listener clears any previous tag, so clicking that row does nothing.
        view.setTag(onClickListener);

        notifyDataSetChanged();
    }

    public void addViews(List<View> views) {
        // Unlike addView, this keeps whatever tags the views already carry.
        this.views.addAll(views);
        notifyDataSetChanged();
    }

    public View addListItem(String title) {
        return addListItem(title, (View.OnClickListener) null);
    }

    public View addListItem(String title, View.OnClickListener onClickListener) {
        return addListItem(title, null, onClickListener);
    }

    public View addListItem(String title, String subTitle) {
        return addListItem(title, subTitle, null);
    }

    public View addListItem(String title, String subTitle, View.OnClickListener onClickListener) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root with attachToRoot false leaves the view unattached, so the ListView adds it
        // itself when it shows the row.
        View listItemView = layoutInflater.inflate(android.R.layout.simple_list_item_2, null, false);

        ((TextView) listItemView.findViewById(android.R.id.text1)).setText(title);

        if (subTitle != null) {
            ((TextView) listItemView.findViewById(android.R.id.text2)).setText(subTitle);
        }

        listItemView.setTag(onClickListener);

        getViews().add(listItemView);
        notifyDataSetChanged();

        return listItemView;
    }

    @Override
    public int getCount() {
        return getViews().size();
    }

    @Override
    public View getItem(int position) {
        return getViews().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and the stored view is returned, since each row owns exactly one
        // view.
        View view = getViews().get(position);
        view.setMinimumWidth(500);
        return view;
    }

    public void clear() {
        getViews().clear();
    }

    public List<View> getViews() {
        // This is the live list, so edits through it change the adapter's rows directly.
        return views;
    }

    public void setViews(List<View> views) {
        // Copies the given list, so later changes to the caller's list do not affect the adapter.
        this.views = new ArrayList<>(views);
        notifyDataSetChanged();
    }
}
