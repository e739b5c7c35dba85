/*
 * Shows the device call log as a scrolling list and keeps it current. A CursorLoader queries
 * CallLog.Calls into the shared history cursor, and the adapter and view holders read rows from it
 * by column position. The loader is restarted on every resume and on each OnNewPhoneBookLocale
 * event, and it is destroyed with the fragment. Each bound row with a usable number schedules a
 * HistoryUpdater on the PoolWorker, which looks up the matching contact and decodes its photo off
 * the UI thread. The photo is then set on the row only if that row still shows the same number.
 * Tapping a row fires OnDialNumberChanged, and tapping its photo opens the contacts app to add or
 * edit the caller.
 */
package com.beldenix.fragments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.events.OnNewPhoneBookLocale;
import com.beldenix.events.OnSelectMissingTab;
import com.beldenix.events.OnUpdateTrayIcon;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.ui.custom.RoundedImageView;
import com.beldenix.util.PoolWorker;
import com.beldenix.util.Validator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.inject.Inject;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_list)
public class HistoryFragment extends BeldenixFragment {

	@InjectView(R.id.progress)
	ProgressBar progress;
	
	@InjectView(R.id.list)
	RecyclerView list;
	
	/**
	 * Columns are read by index everywhere below (0 id, 1 number, 2 date, 4 type, 5 cached name, 8
	 * duration), so reordering or removing entries breaks the bindings and click handlers.
	 * DURATION appears twice, and the code reads the second copy at index 8.
	 */
	public static final String[] PROJECTION = 
	{
		CallLog.Calls._ID,
		CallLog.Calls.NUMBER,
		CallLog.Calls.DATE,
		CallLog.Calls.DURATION,
		CallLog.Calls.TYPE,
		CallLog.Calls.CACHED_NAME,
		CallLog.Calls.CACHED_NUMBER_TYPE,
		CallLog.Calls.CACHED_NUMBER_LABEL,
		CallLog.Calls.DURATION,

	};
	
	PhoneNumberUtil phoneUtil;
	
	/**
	 * Uses the system missed-call icon while a missed number is pending, and the selector icon
	 * otherwise.
	 */
	@Override
	public int getIconResId() 
	{
		return BeldenixOperation.hasMissingNumber(getContext())?
				android.R.drawable.stat_notify_missed_call : R.drawable.ic_history_selector;
	}
	
    @Inject
    PoolWorker poolWorker;
	
	@Inject
	ContentResolver contentResolver;
	private Drawable defaultPhoto;
	/**
	 * Shared by the adapter, every view holder and the click handlers. Its position is moved on
	 * each read, so every reader calls moveToPosition before reading a column. Null means nothing
	 * is loaded yet, and the list then shows zero rows.
	 */
	Cursor history = null;
	private java.text.DateFormat dateformat;
	private java.text.DateFormat timeformat;
	
	HistoryAdapter adapter = new HistoryAdapter();

	@Override
	public String getTitle() 
	{
		return context.getString(R.string.calllog);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		phoneUtil = PhoneNumberUtil.getInstance();
		
		defaultPhoto = getResources().getDrawable(R.drawable.user_list_no_photo);

		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setItemAnimator(new DefaultItemAnimator()); 

        list.setAdapter(adapter);
        setHasOptionsMenu(false);
	}
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The formats are taken from the current system settings on each resume, and apply()
		// depends on them already being set.
		timeformat = android.text.format.DateFormat.getTimeFormat(getContext());
		dateformat = android.text.format.DateFormat.getDateFormat(getContext());
		// Passing null reuses the locale-change path to restart the call-log loader on every
		// resume.
		onDefaultRegionChanged(null);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
		// The missed-call flag is cleared only when the tab becomes visible. The two events then
		// let the tray icon and tab selection refresh from the cleared state.
		if(isVisibleToUser && BeldenixOperation.hasMissingNumber(getContext()))
		{
			BeldenixOperation.resetMissingNumber(getContext());
			fireGlobal(new OnUpdateTrayIcon());
			fireGlobal(new OnSelectMissingTab());
		}
	}
	
	private Handler handler = new Handler();
	
	private LoaderManager.LoaderCallbacks<Cursor> historyLoader = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle options) 
		{
			// Loads every call-log row in the provider's default sort order, with no selection.
			return new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
		{
			// The loader owns the cursor. The field only points at the latest one, and the adapter
			// rebinds every row against it.
			history = data;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			// Dropping the reference makes getItemCount return 0, so no row reads a cursor the
			// loader has released.
			history = null;
			adapter.notifyDataSetChanged();
		}
	};
	
	private ContentObserver historyObserver = new ContentObserver(handler)
	{
		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
			// Uses loader id 1, the same id that onDestroy destroys. Restarting throws away the
			// old query, so each change produces a fresh cursor.
			getLoaderManager().restartLoader(1, null, historyLoader);
		}
		
		@Override
		public boolean deliverSelfNotifications() 
		{
			return true;
		}
	};
	
	private ContentObserver contactsObserver = new ContentObserver(handler)
	{
		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) 
		{
			super.onChange(selfChange, uri);
		}
		
		@Override
		public boolean deliverSelfNotifications() 
		{
			return true;
		}
	};
	
    /**
     * Runs both for the OnNewPhoneBookLocale event and directly from onResume with null. The event
     * value is not read.
     */
    void onDefaultRegionChanged(@Observes OnNewPhoneBookLocale event) 
	{
        historyObserver.onChange(true);
	}
    
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Stops the call-log query started under id 1.
		getLoaderManager().destroyLoader(1);
	}
	
	private void startAddContact(int position)
	{
	}
	
	
	private boolean hasPhoneNumber(String number) 
	{
		// An empty number, or one starting with "-" such as "-1", counts as having no dialable
		// number. Rows like this are shown as anonymous and ignore taps.
		return !(Validator.isEmpty(number) || number.startsWith("-"));
	}

	/**
	 * Returns the id of the first contact matched by the phone-lookup filter URI, or null when
	 * there is no resolver, the query returns no cursor or no row matches. It queries on the
	 * calling thread: a worker thread from HistoryUpdater, and the UI thread from the photo click.
	 */
	Long getContactId(String number) 
	{
		Long result = null;
		
		if(contentResolver != null)
		{
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(number));
			// The number is URI-encoded so characters such as "+" or "#" survive as a single path
			// segment.
			Cursor cursor = contentResolver.query(uri, new String[] {Contacts._ID}, null, null, null);
			if(cursor != null)
			{
				result = cursor.moveToFirst() ? cursor.getLong(0) : null;
				cursor.close();
			}
		}
		return result;
	}
	

	class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder>
	{
		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int position) 
		{
			return new HistoryViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_history, parent, false));
		}

		@Override
		public void onBindViewHolder(HistoryViewHolder holder, int position) 
		{
			holder.apply(position);
		}


		@Override
		public int getItemCount() 
		{
			// Row count follows the current cursor, giving 0 before the first load and after a
			// reset.
			return history == null? 0 : history.getCount();
		}
		
	}
	
	/**
	 * Binds one call-log row, and keeps the number last bound so a late photo result can tell
	 * whether the row has been reused.
	 */
	class HistoryViewHolder extends RecyclerView.ViewHolder
	{
		TextView name;
		TextView phone;
		TextView stamp;
		TextView duration;
		RoundedImageView photo;
		ImageView calltype;
		
		/**
		 * Replaced on every bind with a usable number, so a cancelled or finished runner is never
		 * rescheduled.
		 */
		HistoryUpdater runner = new HistoryUpdater();
		
		Long id;
		String  number; 
		
		public HistoryViewHolder(View itemView)
		{
			super(itemView);
			name = itemView.findViewById(R.id.name);
			phone = itemView.findViewById(R.id.phone);
			stamp = itemView.findViewById(R.id.stamp);
			duration = itemView.findViewById(R.id.duration);
			photo = itemView.findViewById(R.id.photo);
			calltype = itemView.findViewById(R.id.calltype);
			
			itemView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					// getAdapterPosition is used rather than a captured position, so the tap reads
					// the row currently shown even after inserts or removals.
					if(history!= null && history.moveToPosition(getAdapterPosition()))
					{
						String number = history.getString(1);
						if(hasPhoneNumber(number)) 
							fireGlobal(new OnDialNumberChanged(getContext(), number));
					}
				}
			});
			
			photo.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					// The cursor must be positioned here first, because getContactId() below reads
					// the number from the cursor's current row.
					if(history != null && history.moveToPosition(getAdapterPosition()))
					{
						String number = history.getString(1);
						if(hasPhoneNumber(number)) 
						{
							Intent intent;
							Long id = getContactId();
							// With no matching contact, the contacts app is asked to insert or
							// edit an entry with this number prefilled. Otherwise the existing
							// contact is opened for editing.
							if(id == null)
							{
								intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
								intent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
								intent.putExtra("finishActivityOnSaveCompleted", true);
								intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
								startActivity(intent);
							}
							else
							{
								intent = new Intent(Intent.ACTION_EDIT);
								intent.putExtra("finishActivityOnSaveCompleted", true);
								intent.setDataAndType(Uri.withAppendedPath(Contacts.CONTENT_URI, Uri.encode(String.valueOf(id))), android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
								startActivity(intent);
							}
						}
					}
				}
			});
		}
		
		/**
		 * Reads column 1 from wherever the shared cursor currently points, so the caller must
		 * position it first.
		 */
		Long getContactId() 
		{
			return HistoryFragment.this.getContactId(history.getString(1));
		}

		public void apply(int position) 
		{
			// Resets the photo first, so a recycled row never shows the previous caller's picture
			// while the new lookup runs.
			photo.setImageDrawable(defaultPhoto);
			if(history != null && history.moveToPosition(position))
			{
				int icon;
				String name = history.getString(5);
				// The number is stored on the holder before the runner is prepared, because
				// prepare() copies it from here.
				number = history.getString(1);
				
				// Call-log durations are in seconds. For example, 75 is shown as "01:15".
				duration.setText(DateUtils.formatElapsedTime(history.getLong(8)));
				
				id = history.getLong(0);
				// Any pending photo lookup is cancelled in both branches, so a result for the
				// row's old number cannot arrive after rebinding.
				if(!hasPhoneNumber(number))
				{
					poolWorker.cancel(runner);
					name = getString(R.string.anonymous);
					// A null number hides the phone line and makes any late runner result fail the
					// equality check in uicomplete.
					number = null;
				}
				else
				{
					// The contact photo is loaded off the UI thread by a fresh runner, which copies
					// the holder's number when prepared.
					poolWorker.cancel(runner);
					runner = new HistoryUpdater();
					poolWorker.execute(runner.prepare(this));
				}
				
				this.name.setText(name);
				// A number with no cached contact name has its name line hidden rather than left
				// blank.
				this.name.setVisibility(Validator.isEmpty(name)? View.GONE : View.VISIBLE);
				
				Date date = new Date(history.getLong(2));
				
				// Maps the call type to an icon. Voicemail shares the outgoing icon, and any
				// unlisted type falls back to the missed-outgoing icon.
				switch(history.getInt(4))
				{
				case CallLog.Calls.INCOMING_TYPE:
					icon = R.drawable.inn_call_icn;
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					icon = R.drawable.out_call_icn;
					break;
				case CallLog.Calls.MISSED_TYPE:
					icon = R.drawable.miss_in_icn;
					break;
				case CallLog.Calls.VOICEMAIL_TYPE:
					icon = R.drawable.out_call_icn;
					break;
				default:
					icon = R.drawable.miss_out_icn;
				}
	            
				photo.setImageDrawable(defaultPhoto);
	            calltype.setImageDrawable(getResources().getDrawable(icon));
	            
	            // Shown as time then date, using the locale formats captured in onResume.
	            stamp.setText(timeformat.format(date) + " " + dateformat.format(date));
	            
	            phone.setText(number);
	            phone.setVisibility(Validator.isEmpty(number) ? View.GONE : View.VISIBLE);
			}
		}
		
	}
	
    class HistoryUpdater extends PoolWorker.Runner 
    {
    	
    	/**
    	 * The holder is kept only so uicomplete can compare numbers and set the photo on the UI
    	 * thread.
    	 */
    	private HistoryViewHolder holder = null;
		private  String number;
		private Bitmap bitmap;
		
		/**
		 * Clears any bitmap from an earlier run, so a failed lookup does not show a stale photo.
		 */
		@Override
		public void init() 
		{
			super.init();
			bitmap = null;
		}

		/**
		 * Copies the holder's number now, so the background lookup uses the value at scheduling
		 * time even if the holder is rebound. Returns this so the call can be chained into
		 * execute.
		 */
		public HistoryUpdater prepare(HistoryViewHolder holder) 
		{
			this.holder = holder;
			number = holder.number;
			
			return this;
		}


		@Override
		public void run() 
		{
            try
            {
	            // Runs on the pool thread. It looks up the contact, then decodes that contact's
	            // photo stream if one exists.
	            Long id = getContactId(number);
	            if(id != null)
	            {
	                Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	                InputStream stream = Contacts.openContactPhotoInputStream(contentResolver, person);
	                
					if (stream != null)
					{
						try
						{
							bitmap = BitmapFactory.decodeStream(stream, null, null);
						}
						finally
						{
							// The stream is closed even if decoding throws.
							stream.close();
						}
					}
	            }
            } 
            catch(Exception e)
            {
            	// Any lookup or decode failure just leaves the default photo in place.
            	bitmap  = null;
            }
		}

		/**
		 * A rebound anonymous row has a null number, so equals returns false and the photo is
		 * skipped.
		 */
		@Override
		public void uicomplete() 
		{
			// The bitmap is applied only while the fragment is resumed, a photo was actually
			// decoded and the row still shows the same number.
			if(isResumed() && bitmap != null && number.equals(holder.number))
				holder.photo.setImageBitmap(bitmap);
		}
    }
}
