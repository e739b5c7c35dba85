/*
 * Lists device contacts that are in visible groups and have a phone number, sorted by localized
 * display name. A CursorLoader places its cursor in `contacts`, which the adapter and view holders
 * read by position. Search text restarts the loader with a filter URI. A content observer
 * registered while resumed restarts it on every contact change. Tapping a row either dials
 * directly or offers a choice of numbers, and tapping the photo opens the system contact editor.
 * Photos are decoded on the injected PoolWorker by `ContactUpdater` and applied only if the row
 * still shows the same contact.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.DialNumberDialog;
import com.beldenix.ui.custom.RoundedImageView;
import com.beldenix.util.PoolWorker;
import com.beldenix.util.Validator;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_list)
public class ContactsFragment extends BeldenixFragment {
	/**
	 * Bundle key carrying the trimmed search text into `onCreateLoader`.
	 */
	private static final String SEARCH_KEY = "SEARCH_KEY";

	@InjectView(R.id.list)
	RecyclerView list;

	@InjectView(R.id.progress)
	ProgressBar progress;

	@Inject
	ContentResolver contentResolver;
	Cursor contacts = null;
	ContactsAdapter adapter = new ContactsAdapter();
	/**
	 * Filters out contacts that are hidden or have no phone number; applied to both the full list
	 * and filtered queries.
	 */
	String SELECTION = ContactsContract.Contacts.IN_VISIBLE_GROUP + " =1 AND "
			+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " =1";
	String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME
			+ " COLLATE LOCALIZED ASC";
	private Drawable defaultPhoto;
	@Inject
	PoolWorker poolWorker;
	ThreadPoolExecutor pool;

	@Override
	public String getTitle() {
		return context.getString(R.string.contacts);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_contacts_selector;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loader 0 is the only loader used here; destroying it releases the contacts cursor.
		getLoaderManager().destroyLoader(0);
	}

	/**
	 * Column order matters: index 0 (_ID) and index 2 (DISPLAY_NAME) are read by position in the
	 * view holder.
	 */
	private static final String[] PROJECTION = new String[] { Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, };

	/**
	 * Read by position in the row click handler: 0 is the number, 2 is IS_PRIMARY and 3 is
	 * IS_SUPER_PRIMARY.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.NUMBER, Phone.LABEL, Phone.IS_PRIMARY, Phone.IS_SUPER_PRIMARY,
			"account_type" };
	private Handler handler = new Handler();
	private LoaderManager.LoaderCallbacks<Cursor> contactsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle options) {
			Uri contentUri = Contacts.CONTENT_URI;
			// Non-null options mean a search is active. The URL-encoded text is appended to
			// CONTENT_FILTER_URI, and SELECTION still applies.
			if (options != null) {
				String search = options.getString(SEARCH_KEY);
				contentUri = Uri.withAppendedPath(
						Contacts.CONTENT_FILTER_URI, Uri.encode(search));
			}
			return new CursorLoader(getActivity(), contentUri, PROJECTION,
					SELECTION, null, SORT_ORDER);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The adapter reads this cursor directly, so a full refresh follows every swap.
			contacts = data;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			contacts = null;
			adapter.notifyDataSetChanged();
		}

	};
	private ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Restarting with null options loads the unfiltered list, so a contact change also
			// drops any active search filter.
			getLoaderManager().restartLoader(0, null, contactsLoader);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			getLoaderManager().restartLoader(0, null, contactsLoader);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
	};

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		defaultPhoto = getResources().getDrawable(
				R.drawable.user_list_no_photo);

		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setItemAnimator(new DefaultItemAnimator());
		list.setAdapter(adapter);

		getLoaderManager().initLoader(0, null, contactsLoader);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		contentResolver.registerContentObserver(Contacts.CONTENT_URI, true,
				observer);
		// Forces one reload on resume, so changes made while the observer was unregistered still
		// appear.
		observer.onChange(true);

	}

	@Override
	public void onPause() {
		contentResolver.unregisterContentObserver(observer);
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_menu, menu);

		MenuItem findeItem = menu.findItem(R.id.menu_search);
		SearchView searchView = ((SearchView) findeItem.getActionView());
		TextView vsearcheditor = searchView
				.findViewById(androidx.appcompat.R.id.search_src_text);
		// Caps the search text at 100 characters before it is placed in the filter URI.
		vsearcheditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				Bundle result = null;
				// Blank or whitespace-only text gives null options, which restores the full list;
				// otherwise the trimmed text is sent.
				if (!Validator.isEmpty(s.trim())) {
					result = new Bundle();
					result.putString(SEARCH_KEY, s.trim());
				}
				getLoaderManager().restartLoader(0, result, contactsLoader);
				return true;
			}
		});

	}

	class ContactViewHolder extends RecyclerView.ViewHolder {
		ContactUpdater runner = new ContactUpdater();
		TextView name;
		private long id;
		RoundedImageView photo;

		public ContactViewHolder(View itemView) {
			super(itemView);
			name = itemView.findViewById(R.id.name);
			photo = itemView.findViewById(R.id.photo);
			photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The cursor is moved to this row's adapter position before its id is read; a
					// null cursor or a stale position does nothing.
					if (contacts != null
							&& contacts.moveToPosition(getAdapterPosition())) {
						long id = contacts.getLong(0);
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.putExtra("finishActivityOnSaveCompleted", true);
						intent.setDataAndType(Uri.withAppendedPath(
								Contacts.CONTENT_URI, Uri.encode(id + "")),
								Contacts.CONTENT_ITEM_TYPE);
						startActivity(intent);
					}
				}
			});
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (contacts == null
							|| contacts.moveToPosition(getAdapterPosition()) == false)
						return;
					long contactId = contacts.getLong(0);
					String selection = Phone.CONTACT_ID + " = " + contactId;
					Cursor cur = contentResolver
							.query(Phone.CONTENT_URI, PHONES_PROJECTION,
									selection, null, null);
					if (cur != null) {
						ArrayList<String> phones = new ArrayList<String>();
						// Numbers keep only "+" and digits, so "+1 (212) 555-0100" becomes
						// "+12125550100". Numbers that differ only in formatting are added once.
						while (cur.moveToNext()) {
							boolean primary = cur.getInt(2) > 0;
							boolean googleAccount = cur.getInt(3) > 0;
							String number = cur.getString(0).replaceAll(
									"[^\\+0-9]", "");
							if (!phones.contains(number))
								phones.add(number);
							// a super-primary number is the only one offered
							if (primary && googleAccount) {
								phones.clear();
								phones.add(number);
								break;
							}
						}
						cur.close();
						// Exactly one number is dialled straight away; otherwise the dialog lists
						// the numbers, and it also appears when no number was found.
						if (phones.size() == 1) {
							fireGlobal(new OnDialNumberChanged(getContext(),
									phones.get(0)));
						} else {
							new DialNumberDialog.Builder(getContext())
									.setPhones(phones)
									.setCancelable(true)
									.setTitle(contacts.getString(2))
									.show();
						}
					}
				}
			});

		}

		public void apply(int pos) {
			// The default photo is set first, so a recycled row never shows the previous contact's
			// picture while the new one loads.
			photo.setImageDrawable(defaultPhoto);
			if (contacts == null || contacts.moveToPosition(pos) == false) {
				name.setText(null);

			} else {
				// The contact id is stored before `prepare`, which copies it into the runner so
				// `uicomplete` can detect rebinding.
				id = contacts.getLong(0);
				// Each bind cancels the last runner and gets a fresh one. prepare captures the
				// contact id at submission time.
				poolWorker.cancel(runner);
				runner = new ContactUpdater();
				poolWorker.execute(runner.prepare(this));
				name.setText(contacts.getString(2));
			}

		}
	}

	class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

		@Override
		public ContactViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new ContactViewHolder(LayoutInflater.from(getContext())
					.inflate(R.layout.item_contact, parent, false));
		}

		@Override
		public void onBindViewHolder(ContactViewHolder holder, int position) {
			holder.apply(position);
		}

		@Override
		public int getItemCount() {
			// With no cursor loaded, the list shows zero rows.
			return contacts == null ? 0 : contacts.getCount();
		}
	}

	class ContactUpdater extends PoolWorker.Runner {
		private ContactViewHolder holder = null;
		/**
		 * The contact id copied at submission time; compared with `holder.id` in `uicomplete`.
		 */
		private long id;
		private Bitmap bitmap;

		public ContactUpdater prepare(ContactViewHolder holder) {
			this.holder = holder;
			id = holder.id;
			return this;
		}

		@Override
		public void init() {
			super.init();
			// Clears the bitmap, so an earlier result is not applied again.
			bitmap = null;
		}

		@Override
		public void run() {
			InputStream input = null;
			try {
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
				input = Contacts.openContactPhotoInputStream(contentResolver,
						uri);
				if (input != null) {
					// No stream means the contact has no photo, and the bitmap stays null.
					bitmap = BitmapFactory.decodeStream(input, null, null);
				}
			} catch (Exception e) {
				// Any failure while opening or decoding leaves the bitmap null, so the default
				// photo stays in place.
				bitmap = null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		@Override
		public void uicomplete() {
			// The bitmap is applied only while the fragment is resumed, a photo was decoded and the
			// row still shows the same contact.
			if (isResumed() && bitmap != null && holder.id == id) {
				holder.photo.setImageBitmap(bitmap);
			}
		}

	}
}
