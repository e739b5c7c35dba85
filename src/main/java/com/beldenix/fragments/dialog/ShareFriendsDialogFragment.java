/*
 * Builds a list of apps that can take a plain-text send with the invite text and subject, shows
 * them in a RecyclerView inside the dialog, and launches the one the user taps. setupSharing fills
 * availableMethods before the adapter is attached. The adapter, the view holders and
 * selectShareMethod all index into that one list, so its sorted order is both the display order
 * and the click mapping. Recognised apps get fixed priorities from 0 to 6, and every other app
 * sorts after them in query order.
 */
package com.beldenix.fragments.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.alert_dialog_share)
public class ShareFriendsDialogFragment extends BeldenixDialogFragment {

    @InjectView(R.id.list)
    RecyclerView list;
    @InjectView(R.id.cancel)
    Button cancel;
    @Inject
    ClipboardManager clipboard;

    /**
     * Sort keys: the fixed values below SHARE_OTHER place recognised apps first, and unrecognised
     * apps are numbered from SHARE_OTHER upward.
     */
    final int SHARE_FACEBOOK = 0, SHARE_TWITTER = 1, SHARE_GPLUS = 2, SHARE_HANGOUTS = 3;
    final int SHARE_GMAIL = 4, SHARE_EMAIL = 5, SHARE_SMS = 6, SHARE_OTHER = 10;

    ShareMethodsAdapter adapter = new ShareMethodsAdapter();
    /**
     * Positions in this list are adapter positions; it is rebuilt by setupSharing and read live by
     * getItemCount, apply and selectShareMethod.
     */
    List<ShareMethod> availableMethods = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before setAdapter, so the first layout already sees every entry and no notify call
        // is needed.
        setupSharing();

        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupSharing() {
        // Cleared first so that creating the view again does not append duplicates.
        availableMethods.clear();

        List<String> invalidSharing = new ArrayList<>();
        // Any activity whose package appears in this array is skipped entirely.
        Collections.addAll(invalidSharing, getResources().getStringArray(R.array.invalid_sharing));

        String text = getString(R.string.tell_friends_text);
        String subject = getString(R.string.tell_friends_title);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        PackageManager pm = getContext().getPackageManager();
        // Every activity that accepts a text/plain ACTION_SEND is returned, in the package
        // manager's order.
        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);

        // The counter starts at SHARE_OTHER and advances once per kept app, even when an override
        // replaces that app's value. Trace: unknown, unknown, Facebook gives 10, 11, then 12
        // replaced by 0, and the counter stops at 13.
        Integer priority, lastPriority = SHARE_OTHER;
        for (ResolveInfo app : activityList) {

            // Skipped apps do not consume a counter value.
            if (invalidSharing.contains(app.activityInfo.packageName)) continue;
            priority = lastPriority++;

            // An explicit component makes the item intent open exactly this activity rather than a
            // chooser.
            ComponentName name=new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);

            L.d("SHARE INTENT %s", app.activityInfo.packageName);

            Intent itemIntent = new Intent(Intent.ACTION_SEND);
            itemIntent.setType("text/plain");
            itemIntent.putExtra(Intent.EXTRA_TEXT, text);
            itemIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            itemIntent.setComponent(name);

            Drawable icon = null;
            // The label is read before the overrides, because the SMS case below replaces it.
            String label = String.valueOf(app.loadLabel(pm));
            try {
                // If the lookup fails, icon stays null, and apply then shows no image for that
                // row.
                icon = pm.getActivityIcon(name);
            } catch (PackageManager.NameNotFoundException e) {
                L.e(e);
            }

            // The checks run in sequence and later matches overwrite earlier ones. An activity in
            // the Gmail package whose name contains "email" ends as SHARE_GMAIL, not SHARE_EMAIL.
            if (app.activityInfo.packageName.equals("com.google.android.apps.plus"))
                priority = SHARE_GPLUS;
            if (app.activityInfo.packageName.equals("com.google.android.talk"))
                priority = SHARE_HANGOUTS;
            if (app.activityInfo.name.contains("email"))
                priority = SHARE_EMAIL;
            if (app.activityInfo.name.contains(".mms")) {
                priority = SHARE_SMS;
                label = getString(R.string.send_sms);
            }
            if (app.activityInfo.packageName.equals("com.facebook.katana"))
                priority = SHARE_FACEBOOK;
            if (app.activityInfo.packageName.equals("com.twitter.android"))
                priority = SHARE_TWITTER;
            if (app.activityInfo.packageName.equals("com.google.android.gm"))
                priority = SHARE_GMAIL;

            availableMethods.add(new ShareMethod(priority, label, icon, itemIntent));
        }

        // Ascending by priority. Collections.sort is stable, so entries with equal priority, such
        // as two activities both matched as SHARE_EMAIL, keep their query order.
        Collections.sort(availableMethods, new Comparator<ShareMethod>() {
            public int compare(ShareMethod one, ShareMethod other) {
                return one.priority.compareTo(other.priority);
            }
        });
    }

    /**
     * Copies the text to the clipboard for every choice, then starts the stored explicit intent.
     * Only for Facebook is a long toast shown as well.
     */
    private void selectShareMethod(int position) {
        String text = getString(R.string.tell_friends_text);
        String subject = getString(R.string.tell_friends_title);

        ShareMethod method = availableMethods.get(position);

        ClipData clip = ClipData.newPlainText(subject, text);
        clipboard.setPrimaryClip(clip);

        // priority is an Integer; comparing it with an int constant unboxes it and compares
        // values.
        if (method.priority == SHARE_FACEBOOK) {
            Toast.makeText(getContext(), R.string.tell_friends_paste, Toast.LENGTH_LONG).show();
        }

        // Dismissal and the report happen only when startActivity does not throw. Any exception is
        // logged and its message is toasted, and the dialog stays open.
        try {
            startActivity(method.intent);
            dismiss();

            // getComponent is set on every item intent in setupSharing, so the package name is
            // available here.
            ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.SharedWith, method.intent.getComponent().getPackageName());
        }
        catch (Exception e) {
            L.e(e);
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    class ShareMethodViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView logo;

        public ShareMethodViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.textView);
            this.logo = itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectShareMethod(getAdapterPosition());
                }
            });
        }

        /**
         * Resets the row to blank text and the default image first, so a recycled holder never
         * keeps the previous row. Positions beyond the list stay blank.
         */
        public void apply(int position) {
            this.name.setText(null);
            this.logo.setImageResource(R.drawable.user_list_default_img);

            if (position < availableMethods.size()) {
                ShareMethod method = availableMethods.get(position);
                this.name.setText(method.label);
                this.logo.setImageDrawable(method.icon);
            }
        }
    }

    class ShareMethodsAdapter extends RecyclerView.Adapter<ShareMethodViewHolder> {

        @Override
        public ShareMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.friend_share, parent, false);
            return new ShareMethodViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ShareMethodViewHolder holder, int position) {
            holder.apply(position);
        }

        @Override
        public int getItemCount() {
            return availableMethods.size();
        }
    }

    /**
     * One share target: its sort key, display label, optional icon and the ready-to-launch intent.
     */
    class ShareMethod {
        public ShareMethod(int priority, String label, Drawable icon, Intent intent) {
            this.intent = intent;
            this.priority = priority;
            this.label = label;
            this.icon = icon;
        }

        Intent intent;
        /**
         * Boxed so that the comparator can call compareTo directly.
         */
        Integer priority;
        String label;
        Drawable icon;
    }
}
