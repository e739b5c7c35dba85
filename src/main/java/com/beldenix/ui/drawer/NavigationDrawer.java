/*
 * Runs the app's side navigation drawer, a DrawerLayout that fills a ListView with section headers
 * and entries once setupDrawerConfiguration is called. The entries' callbacks open fragments or
 * dialogs, or fire events. Dependencies are injected in the constructors, except in the layout
 * editor. A tap on a non-header row goes through selectDrawerItem, which posts the row's callback
 * after its delay while the drawer starts closing at once. Global events keep the caller-id and
 * SIM subtitles current, and saved state is altered to record no open drawer.
 */
package com.beldenix.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.beldenix.activity.MainActivity;
import com.beldenix.activity.PolicyActivity;
import com.beldenix.activity.base.BeldenixActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.events.OnCallerIdChange;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.events.OnNextTutorial;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.fragments.BeldenixSettingsFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.MySimFragment;
import com.beldenix.fragments.SmsFragment;
import com.beldenix.fragments.StatisticsFragment;
import com.beldenix.fragments.dialog.CallerIdDialogFragment;
import com.beldenix.fragments.dialog.BeldenixSupportFragment;
import com.beldenix.fragments.dialog.ShareFriendsDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.ApplicationBuildVersion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.event.EventThread;
import roboguice.event.Observes;

public class NavigationDrawer extends DrawerLayout {

    /**
     * Default wait in milliseconds, passed to postDelayed, before a tapped row's callback runs;
     * rows set with setInstantCallback use 0.
     */
    public static final long DRAWER_DELAY = 300;

    @Inject
	Activity activity;
	@Inject
	FragmentManager fragmentManager;
	@Inject
	MainActivity mainActivity;
	/**
	 * Bus the tutorial row uses to fire OnNextTutorial.
	 */
	@Inject
	@Named("GlobalEventManager")
	private EventManager globalEventManager;

    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;

	private ListView lvDrawer;
	private DrawerAdapter drawerAdapter;
	private DrawerListItem myCallerIdItem;
	private DrawerListItem mySimItem;
	public DrawerListItem settingsItem;
	private View demoHeader;

	TextView version;


	public NavigationDrawer(Context context) {
		super(context);
        // Only non-view members are injected; the list and toolbar are handed in later by
        // setupDrawerConfiguration.
        if (!isInEditMode())
			RoboGuice.getInjector(context).injectMembersWithoutViews(this);
	}

	public NavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
        if (!isInEditMode())
			RoboGuice.getInjector(context).injectMembersWithoutViews(this);
	}

	public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if (!isInEditMode())
			RoboGuice.getInjector(context).injectMembersWithoutViews(this);
	}

	/**
	 * Runs on the UI thread for each OnCallerIdChange and once directly from
	 * setupDrawerConfiguration, which must run first so myCallerIdItem and drawerAdapter exist. A
	 * null DID shows the call-without-local-number text instead of a label, and
	 * notifyDataSetChanged redraws the row.
	 */
	void callerIdChanged(@Observes(EventThread.UI) OnCallerIdChange event) {
		String caller_id = getContext().getString(R.string.call_without_local_number);
		if (event.getDid() != null) {
			caller_id = event.getDid().getLabel();
		}
		myCallerIdItem.setSubTitle(caller_id);
		drawerAdapter.notifyDataSetChanged();
	}

	/**
	 * The event itself is never read, which is why setupDrawerConfiguration can call this with
	 * null. The null check covers updates that arrive before the SIM row is built.
	 */
	private void updateActiveSim(@Observes OnDidsUpdateEvent event) {
		if (mySimItem != null)
			mySimItem.setSubTitle(mainActivity.getActiveSimNumber());
	}

    private AdapterView.OnItemClickListener onDrawerItemsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Separator rows only label sections, so they run nothing, but any tap closes the
            // drawer. Closing starts right away while the selected callback waits for its delay.
            DrawerListItem navItem = (DrawerListItem) parent.getAdapter().getItem(position);
            if (navItem != null && !navItem.isSeparator())
                selectDrawerItem(navItem);
            closeDrawers();
        }
    };

	/**
	 * Must be called once after construction. Rows are added in display order, the caller-id
	 * subtitle is seeded, a footer is attached, the toggle and action bar are configured, and the
	 * adapter is set last.
	 */
	public void setupDrawerConfiguration(Bundle savedInstanceState, ListView lvDrawer, Toolbar toolbar) {
		this.lvDrawer = lvDrawer;
        this.toolbar = toolbar;

		drawerAdapter = new DrawerAdapter(getContext());
		//first list
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.calls))).setSeparator();
		// add returns the same item, so the chained setter's result can be kept as a reference for
		// later subtitle updates.
		myCallerIdItem = drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.caller_id), null, R.drawable.caller_id_icn)).setCallback(new Runnable() {
			@Override
			public void run() {
				new CallerIdDialogFragment().show(getContext());
			}
		});
		mySimItem = drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.my_sim), null, R.drawable.sim_icn)).setCallback(new Runnable() {
			@Override
			public void run() {
				mainActivity.showFragment(MySimFragment.class);
			}
		});

		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.sms), getContext().getString(R.string.send_sms), R.drawable.sms_icon)).setCallback(new Runnable() {
			@Override
			public void run() {
				mainActivity.showFragment(SmsFragment.class);
			}
		});
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.statistics), "", R.drawable.statistic_icn)).setCallback(new Runnable() {
			@Override
			public void run() {
				mainActivity.showFragment(StatisticsFragment.class);
			}
		});
		//second list
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.other))).setSeparator();
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.support), "", R.drawable.support_icn)).setCallback(new Runnable() {
				@Override
				public void run() {
					new BeldenixSupportFragment().show(getContext());
				}
			});
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.share), "", R.drawable.share_icon)).setCallback(new Runnable() {
			@Override
			public void run() {
				new ShareFriendsDialogFragment().show(getContext());
                ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.ShareIntent);
			}
		});
		// setInstantCallback also sets delay to 0, so settings opens without the usual wait.
		settingsItem = drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.settings), "", R.drawable.sett_icn)).setInstantCallback(new Runnable() {
			@Override
			public void run() {
				mainActivity.showFragment(BeldenixSettingsFragment.class);
			}
		});
		// Here setCallback is applied inside add's argument; the outcome matches the other rows
		// because both calls return the same item.
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.tutorial), null, R.drawable.ic_tutorial).setCallback(new Runnable() {
			@Override
			public void run() {
				SystemWideEvent.fire(globalEventManager, new OnNextTutorial(true));
			}
		}));
		// The subtitle shows the user's email as read at setup time and is not refreshed later.
		drawerAdapter.add(new DrawerListItem(getContext().getString(R.string.logout), GetUserData.userEmail(getContext()), R.drawable.log_oute)).setCallback(new Runnable() {
			@Override
			public void run() {
				// Only asks for confirmation; the answer is tied to MainFragment.ACTION_LOGOUT as
				// the request code.
				new BeldenixAlertDialogFragment.Builder(getContext())
						.setRequestCode(MainFragment.ACTION_LOGOUT)
						.setTitle(R.string.quit_account)
						.setMessage(R.string.quit_account_message)
						.setPositiveText(R.string.yes)
						.setNegativeText(R.string.no)
						.setCancelable(true)
						.show();
			}
		});
		// Seeds the caller-id subtitle from the stored caller ID so the row isn't blank before any
		// change event arrives.
		callerIdChanged(new OnCallerIdChange(GetAvailableCallerIdsList.getCallerId(getContext())));


		// Inflated against lvDrawer without attaching, so it gets ListView layout params;
		// addFooterView adds it below.
		View v = getActivity().getLayoutInflater().inflate(R.layout.drawer_footer, lvDrawer, false);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The footer has its own listener, which opens PolicyActivity and closes the
				// drawer.
				getContext().startActivity(new Intent(getContext(), PolicyActivity.class));
				closeDrawers();
			}
		});

		version = v.findViewById(R.id.app_version);
		version.setText(getContext().getText(R.string.version) +" "+ApplicationBuildVersion.getVersionName(getContext()));

		// The footer is added before setAdapter, which older ListView implementations require.
		this.lvDrawer.addFooterView(v);
		this.lvDrawer.setOnItemClickListener(onDrawerItemsClickListener);

		drawerToggle = setupDrawerToggle();
		setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

		// Each drawer state change, slide step, open and close hides the soft keyboard.
		setDrawerListener(new DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				MainActivity.hideKeyboard(getActivity());
			}

			@Override
			public void onDrawerSlide(View view, float v) {
				MainActivity.hideKeyboard(getActivity());
			}

			@Override
			public void onDrawerOpened(View view) {
				MainActivity.hideKeyboard(getActivity());
			}

			@Override
			public void onDrawerClosed(View view) {
				MainActivity.hideKeyboard(getActivity());
			}
		});
		this.lvDrawer.setAdapter(drawerAdapter);
		// Fills the SIM row's subtitle now that the item exists; the event argument is unused.
		updateActiveSim(null);
	}

	/**
	 * Holds items in insertion order. The item ID is just the position, and add returns its
	 * argument for chaining.
	 */
	private static class DrawerAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private ArrayList<DrawerListItem> drawerListItems;

		public DrawerAdapter(Context context) {
			super();
			layoutInflater = LayoutInflater.from(context);
			drawerListItems = new ArrayList<DrawerListItem>();
		}

		@Override
		public int getCount() {
			return drawerListItems.size();
		}

		@Override
		public DrawerListItem getItem(int position) {
			return drawerListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;

			// Rows are recycled: a new view stores its ViewHolder in the tag and a reused one
			// reads it back, so findViewById runs once per created view.
			if (view == null) {
				holder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.item_drawer_list,
						parent, false);
				holder.tvItemName = view.findViewById(R.id.tvItemName);
				holder.tvSubTitle = view.findViewById(R.id.tvSubTitle);
				holder.rlBackground = view.findViewById(R.id.rlBackground);
				holder.tvItemData = view.findViewById(R.id.tvItemData);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			DrawerListItem listItem = getItem(position);
			holder.applyData(listItem);

			return view;
		}

		public DrawerListItem add(DrawerListItem listItem) {
			drawerListItems.add(listItem);
			return listItem;
		}

		public void addAll(List<DrawerListItem> list) {
			drawerListItems.addAll(list);
		}

		private static class ViewHolder {
			RelativeLayout rlBackground;
			TextView tvItemName;
			TextView tvSubTitle;
			TextView tvItemData;

			/**
			 * Both name views get the title and tvItemData gets the subtitle. A separator shows
			 * the title in tvSubTitle on the highlight colour; any other row shows it in
			 * tvItemName with its icon on the left. Icon ID 0, which separators have, means no
			 * drawable.
			 */
			public void applyData(DrawerListItem item) {
				tvItemName.setText(item.getTitle());
				tvSubTitle.setText(item.getTitle());
				tvItemData.setText(item.getSubTitle());

				tvItemName.setCompoundDrawablesWithIntrinsicBounds(
						item.getIconId(), 0, 0, 0);

				Resources resources = tvSubTitle.getContext().getResources();

				if (item.isSeparator()) {
					tvSubTitle.setVisibility(View.VISIBLE);
					tvItemName.setVisibility(View.GONE);
					rlBackground.setBackgroundColor(resources.getColor(R.color.drawer_item_bgcolor_highlight));
				} else {
					tvSubTitle.setVisibility(View.GONE);
					tvItemName.setVisibility(View.VISIBLE);
					rlBackground.setBackgroundDrawable(resources.getDrawable(R.drawable.drawer_item_bg));
				}
			}
		}
	}

	/**
	 * Holds a row's title, subtitle, icon and callback; setters return the item so calls can be
	 * chained after add.
	 */
	public static class DrawerListItem {
        public long delay = DRAWER_DELAY; //default delay before the callback runs
		boolean separator = false;
		private String title;
		private String subTitle;
		private int iconId;
		private int liconId;
		private Runnable callback;

		public DrawerListItem(String title) {
			this.title = title;
		}

		public DrawerListItem(String title, String subTitle, int iconId) {
			this.title = title;
			this.subTitle = subTitle;
			this.iconId = iconId;
		}

		public DrawerListItem(String title, String subTitle, int iconId,
				int liconId) {
			this.title = title;
			this.subTitle = subTitle;
			this.iconId = iconId;
			this.liconId = liconId;
		}

		public String getTitle() {
			return title;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}

		public int getIconId() {
			return iconId;
		}

		public boolean isSeparator() {
			return separator;
		}

		public Runnable getCallback() {
			return callback;
		}

		public DrawerListItem setCallback(Runnable callback) {
			this.callback = callback;
			return this;
		}

		public DrawerListItem setSeparator() {
			this.separator = true;
			return this;
		}

		public DrawerListItem setInstantCallback(Runnable callback) {
			this.callback = callback;
            this.delay = 0;
			return this;
		}

		/**
		 * Does nothing when no callback was set.
		 */
		public DrawerListItem runCallback() {
			if (getCallback() != null)
				getCallback().run();
			return this;
		}
	}

	/**
	 * position indexes the adapter list, not the ListView, so the footer row isn't counted.
	 */
	public void selectDrawerItem(final int position) {
		DrawerListItem navItem = drawerAdapter.getItem(position);
		selectDrawerItem(navItem);
	}

	/**
	 * Rows without a callback do nothing. The callback is posted to lvDrawer, so even a 0 delay
	 * runs it on a later pass of the UI thread, after the current click handling returns.
	 */
	public void selectDrawerItem(final DrawerListItem navItem) {
		if (navItem.getCallback() != null)
            lvDrawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navItem.runCallback();
                }
            }, navItem.delay);
	}

	private BeldenixActivity getActivity() {
		// The injected activity must be a BeldenixActivity, or this cast throws.
		return (BeldenixActivity) activity;
	}

	private ActionBar getSupportActionBar() {
		return getActivity().getSupportActionBar();
	}

	private ActionBarDrawerToggle setupDrawerToggle() {
		// app_name serves as both the open and the close description for accessibility.
		return new ActionBarDrawerToggle(getActivity(), this, toolbar, R.string.app_name, R.string.app_name);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		// Saved state is edited before it is returned, so a restore doesn't reopen the drawer.
		return resetDrawerState(parcelable);
	}

	// Clears the saved open drawer gravity so the drawer is restored closed
	private Parcelable resetDrawerState(Parcelable parcelable) {

		// Reflection on the runtime class of SavedState sets openDrawerGravity to 0, the
		// no-gravity value, meaning no drawer is open. If the field is missing or can't be
		// written, the error is logged and the state is returned unchanged.
		try {
			Field field = ((DrawerLayout.SavedState) parcelable).getClass().getDeclaredField(
					"openDrawerGravity");
			if (field != null) {
				field.setAccessible(true);
				field.setInt(parcelable, 0);
			}
		} catch (NoSuchFieldException e) {
			L.e(e);
		} catch (IllegalAccessException e) {
			L.e(e);
		}
		return parcelable;
	}
}
