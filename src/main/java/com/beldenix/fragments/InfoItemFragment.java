/*
 * Shows one page of an information carousel: a title, text and icon taken from an InfoItem passed
 * in the arguments. A row of dots underneath marks the page's position among all pages. setItem
 * must store the item before the view is created, because onViewCreated reads it back from the
 * arguments. The close button reports back through sendTargetedResult.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.InfoCarouselFragment;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.info_item_layout)
public class InfoItemFragment extends BeldenixFragment
{
	@InjectView(R.id.close_button)
	ImageView closeButton;

	@InjectView(R.id.info_title)
	TextView infoTitle;
	
	@InjectView(R.id.info_text)
	TextView infoText;

	@InjectView(R.id.info_icon)
	ImageView infoIcon;
	
	@InjectView(R.id.navigation)
	RadioGroup navigation;
	
	int position;
	
	int size;
	
	InfoCarouselFragment.InfoItem infoItem;
	
	private static final String ITEM = "ITEM";

	

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		infoItem = (InfoCarouselFragment.InfoItem)getArguments().getSerializable(ITEM);
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Closing is reported through the targeted result rather than handled here, so the
				// caller decides what closing does.
				sendTargetedResult();
			}
		});
		
		infoTitle.setText(getString(infoItem.getTitleResId()));
		infoText.setText(getString(infoItem.getContentResId()));
		infoIcon.setImageResource(infoItem.getIconResId());
		
		initNavigationGroup();
	}
	
	/**
	 * Builds one dot per page, getMaxPosition in total, each a square of doublePadding with
	 * minPadding on both sides. The dots are disabled so the user cannot change the selection. The
	 * old dots are removed first, so recreating the view does not duplicate them. getPosition must
	 * be between 0 and getMaxPosition - 1, or getChildAt returns null and checking it fails.
	 */
	protected void initNavigationGroup()
	{
		int minPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.minPadding);
		int doublePadding = getActivity().getResources().getDimensionPixelSize(R.dimen.doublePadding);
		navigation.removeAllViews();
		
		for(int i = 0; i < infoItem.getMaxPosition(); i ++)
		{
			RadioButton requested = new RadioButton(getActivity());
			requested.setButtonDrawable(R.drawable.navigation_item);
			requested.setEnabled(false);
			
			RadioGroup.LayoutParams requestedParams = new RadioGroup.LayoutParams(doublePadding,doublePadding);
			requestedParams.leftMargin = minPadding;
			requestedParams.rightMargin = minPadding;
			
			navigation.addView(requested,requestedParams);
		}
		
		((RadioButton)navigation.getChildAt(infoItem.getPosition())).setChecked(true);		
	}
	
	/**
	 * Stores the item in a fresh arguments bundle, replacing any earlier ones. Returns this so a
	 * new instance can be created and filled in one expression.
	 */
	public Fragment setItem(InfoCarouselFragment.InfoItem infoItem)
	{
		Bundle args = new Bundle();
		args.putSerializable(ITEM, infoItem);
		setArguments(args);
		return this;
	}
	
	
}
