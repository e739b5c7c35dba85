/*
 * Shows the SMS history tab: a from/until date range chosen through date-picker dialogs, and a
 * RecyclerView that lists history entries in reverse of their cached order. Each range change
 * calls updateHistory, which orders the two dates, refreshes the labels and replaces any pending
 * history request. When that request finishes, updateList reloads the entries from the cache kept
 * by GetHistorySmsNexmo and toggles the empty-period message. The range survives recreation
 * through the saved-state bundle, and the entries are read back from that cache. The list is also
 * fetched again when the tab becomes visible and when OnSelectSmsHistoryTab is fired.
 */
package com.beldenix.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.GetHistorySmsNexmo;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnSelectSmsHistoryTab;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.BeldenixDatePickerFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_sms_history)
public class SmsHistoryFragment extends BeldenixFragment {

    @InjectView(R.id.from_area)
    LinearLayout fromArea;
    @InjectView(R.id.from_text)
    TextView fromText;
    @InjectView(R.id.until_area)
    LinearLayout untilArea;
    @InjectView(R.id.until_text)
    TextView untilText;

    @InjectView(R.id.perioderr)
    TextView periodError;

    @InjectView(R.id.list)
    RecyclerView historyList;

    /**
     * Entries in cached order; the adapter shows them reversed, so the last element is row 0.
     */
    ArrayList<GetHistorySmsNexmo.NexmoHistoryEntry> details = new ArrayList<>();

    Date from;
    Date until;

    /**
     * Bundle keys under which the range ends are saved as epoch milliseconds.
     */
    private static final String FROM = "FROM";
    private static final String UNTIL = "UNTIL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stable ids must be set before the adapter is attached in onViewCreated, because
        // RecyclerView rejects the change once the adapter has observers.
        historyAdapter.setHasStableIds(true);

        // On recreation the range comes from the bundle and the entries from the cache, so nothing
        // waits on a new request.
        if(savedInstanceState!=null) {
            from = new Date(savedInstanceState.getLong(FROM));
            until = new Date(savedInstanceState.getLong(UNTIL));

            details = GetHistorySmsNexmo.getCached(context);
        }
        else {
            // Default range runs from the first of this month at 00:00:00 to the start of
            // tomorrow. On the 14th at 15:20 that is the 1st 00:00:00 to the 15th 00:00:00.
            until = new Date();

            Calendar c = Calendar.getInstance();
            c.setTime(until);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            from = c.getTime();

            c.setTime(until);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            until = c.getTime();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each end is written only if set; onCreate reads both keys back.
        if(from!=null)
            outState.putLong(FROM, from.getTime());
        if(until!=null)
            outState.putLong(UNTIL, until.getTime());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fromArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes 0 and 1 tell setPickerDate which end of the range a result belongs
                // to.
                new BeldenixDatePickerFragment().setSelectedDate(from).setRequestCode(0).show(getContext());
            }
        });

        untilArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BeldenixDatePickerFragment().setSelectedDate(until).setRequestCode(1).show(getContext());
            }
        });

        historyList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false) );
        historyList.setNestedScrollingEnabled(true);
        historyList.setAdapter(historyAdapter);

        // Cached entries are shown at once while a fresh request runs.
        updateList();

        // The empty-period message stays hidden, even for an empty cache, until the request
        // finishes and updateList decides again.
        periodError.setVisibility(View.GONE);

        updateHistory();
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.history_tabname);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels are rewritten on resume in the locale's short date format.
        fromText.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(from));
        untilText.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(until));
    }

    /**
     * A successful send in the compose tab fires this event, so the history is fetched again.
     */
    void selectSmsHistoryTab(@Observes(EventThread.UI) OnSelectSmsHistoryTab historyTab) {
        updateHistory();
    }

    @Override
    public void onDestroy() {
        requestHandler.cancelAllRequests();
        super.onDestroy();
    }

    /**
     * Handles date-picker results. Code 0 sets from to midnight of the chosen day. Code 1 sets
     * until to the last second of its day, found as midnight plus one day minus one second:
     * picking the 14th gives the 14th 23:59:59. Every dialog result that reaches here, including
     * non-positive ones, runs the query again.
     */
    public void setPickerDate(@Observes OnContextTargetedDialogResult r) {

        if(r.is(BeldenixDialogFragment.DialogResult.POSITIVE, 0)) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) r.getUserData());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            from = c.getTime();
        }

        if(r.is(BeldenixDialogFragment.DialogResult.POSITIVE, 1)) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) r.getUserData());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.SECOND, -1);

            until = c.getTime();
        }

        updateHistory();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        // The finished request has refreshed the cache, so the list is rebuilt from it.
        if(request.isOfType(GetHistorySmsNexmo.OPCODE)) {
            updateList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This call can arrive before the view exists; updateHistory writes to the date labels, so
        // it waits until they are injected.
        if(isVisibleToUser && getView() != null && fromText != null) {
            updateHistory();
        }
    }

    /**
     * Reads the cache filled by the history request rather than the result bundle. A null or empty
     * cache shows the period message.
     */
    private void updateList() {
        details = GetHistorySmsNexmo.getCached(context);
        historyAdapter.notifyDataSetChanged();

        if(details==null || details.isEmpty())
            periodError.setVisibility(View.VISIBLE);
        else
            periodError.setVisibility(View.GONE);
    }

    private void updateHistory() {
        // Swaps the ends if from is after until: a from of the 20th 00:00 and an until of the 5th
        // 23:59:59 become from the 5th 23:59:59 and until the 20th 00:00.
        Date f = new Date(Math.min(from.getTime(), until.getTime()));
        Date u = new Date(Math.max(from.getTime(), until.getTime()));

        from = f;
        until = u;

        fromText.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(from));
        untilText.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(until));

        // Cancelling pending history requests first leaves only this range's request queued.
        requestHandler.cancelRequestType(GetHistorySmsNexmo.OPCODE);
        Request r = BeldenixRequestFactory.getHistorySmsNexmo(from, until);
        requestHandler.enqueuRequest(r);
    }

    private RecyclerView.Adapter historyAdapter = new SmsHistoryAdapter();

    class SmsHistoryAdapter extends RecyclerView.Adapter<HistoryItemViewHolder> {
        public SmsHistoryAdapter() { }

        @Override
        public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.sms_history_item, parent, false);
            return new HistoryItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HistoryItemViewHolder holder, int position) {
            holder.apply(position);
        }

        /**
         * Ids come from each entry's int_id in the same reversed order as the rows; with 3
         * entries, position 0 reads index 2. A null list or a bad index yields -1.
         */
        @Override
        public long getItemId(int position) {
            try {
                return details.get(details.size() - 1 - position).int_id;
            } catch (Exception ex) {
                return -1;
            }
        }

        @Override
        public int getItemCount() {
            // A null cache counts as an empty list.
            return details==null ? 0 : details.size();
        }
    }

    class HistoryItemViewHolder extends RecyclerView.ViewHolder {

        TextView msg;
        TextView stamp;
        TextView recipient;
        TextView price;
        AppCompatImageView status;

        HistoryItemViewHolder(View itemView) {
            super(itemView);
            msg = itemView.findViewById(R.id.msg);
            stamp = itemView.findViewById(R.id.stamp);
            recipient = itemView.findViewById(R.id.recipient);
            price = itemView.findViewById(R.id.price);
            status = itemView.findViewById(R.id.status);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // NO_POSITION means the row is being removed or not yet laid out, so the long
                    // press is not consumed.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return false;
                    GetHistorySmsNexmo.NexmoHistoryEntry entry = details.get(details.size() - 1 - position);

                    ClipboardManager clipb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The message text is copied, with the recipient number as the clip label.
                    ClipData clip = ClipData.newPlainText(entry.to_number, entry.msg);
                    clipb.setPrimaryClip(clip);

                    Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();

                    return true;
                }
            });
        }

        public void apply(int position) {
            try {
                // Uses the same reversed index as getItemId, so row 0 shows the last cached entry.
                GetHistorySmsNexmo.NexmoHistoryEntry entry = details.get(details.size() - 1 - position);

                msg.setText(entry.msg);
                stamp.setText(entry.date_start);
                // A plus sign is prefixed to to_number for display.
                recipient.setText("+" + entry.to_number);

                // The cost is shown with three decimals, so 0.0456 becomes 0.046, using the
                // default locale's decimal separator.
                price.setText(getString(R.string.sms_cost, String.format("%.3f", entry.cost_full_sms)));

                // Any non-zero status code marks the row as failed. The row counts as delivered
                // only when every delivery status equals "delivered", so empty lists give no error
                // and a delivered icon.
                boolean error = false;
                for (int e : entry.status)
                    error = error || e != 0;

                boolean delivered = true;
                for (String c : entry.status_deliver)
                    delivered = delivered && c.equals("delivered");

                if (error) {
                    // INVISIBLE hides the price of a failed message but keeps its layout space.
                    price.setVisibility(View.INVISIBLE);
                    status.setImageResource(R.drawable.ic_sms_fail);
                } else {
                    price.setVisibility(View.VISIBLE);
                    if (delivered)
                        status.setImageResource(R.drawable.ic_sms_delivered);
                    else
                        status.setImageResource(R.drawable.ic_sms_sent);
                }
            }
            catch (Exception e) {
            }
        }
    }
}
