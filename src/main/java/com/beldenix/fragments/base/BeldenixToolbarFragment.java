/*
 * Builds a screen from a toolbar layout plus two layouts chosen by annotations. The
 * ToolbarContentView layout goes into R.id.content and the ToolbarOverlayView layout into
 * R.id.coordinator, each only when both the slot and the annotation exist. Once the view exists,
 * the toolbar gets a back arrow that pops the back stack and then calls checkExit, and the title
 * view shows getTitle().
 */
package com.beldenix.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.annotations.ToolbarOverlayView;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * @brief: Fragment that contains a Toolbar and inflates the subclass content into R.id.content
 * and its overlay into R.id.coordinator
 */
@ViewTheme(R.style.BeldenixTheme_MainFrame)
@ContentView(R.layout.fragment_toolbar)
public class BeldenixToolbarFragment extends BeldenixFragment {

    //**********************************************************************************************
    // Variables
    //**********************************************************************************************

    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.toolbar_title) TextView toolbarTitle;

    //**********************************************************************************************
    // Initialization and placegolders
    //**********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflaterContext, ViewGroup container, Bundle savedInstanceState) {
        Fragment child = getFragmentManager().findFragmentByTag(getString(R.string.settings));
        if(child != null){
            child.hashCode();
        }
        // The superclass builds the base layout; if it returns null, both inflations are skipped
        // and null is returned.
        View view = super.onCreateView(inflaterContext, container, savedInstanceState);
        ViewGroup layoutContent;
        if(view != null && (layoutContent = view.findViewById(R.id.content)) != null) {
            ToolbarContentView contentView = findAnnotation(this, ToolbarContentView.class);
            if(contentView != null) {
                // attachToRoot true adds the inflated views straight into the content slot. The
                // inflater is first rebound to this fragment's context.
                inflaterContext.cloneInContext(getContext()).inflate(contentView.value(), layoutContent, true);
            }
        }
        if(view != null && (layoutContent = view.findViewById(R.id.coordinator)) != null) {
            ToolbarOverlayView contentView = findAnnotation(this, ToolbarOverlayView.class);
            if(contentView != null) {
                // Overlay layouts go into the coordinator instead, so they are layered with the
                // content rather than placed inside it.
                inflaterContext.cloneInContext(getContext()).inflate(contentView.value(), layoutContent, true);
            }
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack only queues the pop, so checkExit runs before the back stack has
                // actually changed.
                getFragmentManager().popBackStack();
                checkExit();
            }
        });
        toolbarTitle.setText(getTitle());
    }

    //**********************************************************************************************
    // Components getters
    //**********************************************************************************************

    public Toolbar getToolbar()  {
        return toolbar;
    }
}
