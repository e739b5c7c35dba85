/*
 * Shows a row of four social sign-in image buttons from the social_login layout and turns a tap
 * into a sign-in request. Each button's listener logs an analytics event and enqueues a
 * GET_ACCOUNTS permission check that carries an OnSocialSignInRequest for that network. Only the
 * Google button can end up enabled, when Play services are available or fixable by the user.
 * Facebook, LinkedIn and Twitter are always disabled, and every disabled button is drawn faded and
 * nearly grey.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.events.OnSocialSignInRequest;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.ReporterHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.inject.Inject;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class SocialLoginButtons extends LinearLayout {

	@InjectView(R.id.ivSignInFacebook)
	ImageView signInFacebook;
	@InjectView(R.id.ivSignInLinkedIn)
	ImageView signInLinkedIn;
	@InjectView(R.id.ivSignInTwitter)
	ImageView signInTwitter;
	@InjectView(R.id.ivSignInGooglePlus)
	ImageView signInGooglePlus;
	
	@Inject
	BeldenixRequestHandler requestHandler;

    @Inject GoogleApiAvailability googleApiAvailability;

	public SocialLoginButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SocialLoginButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SocialLoginButtons(Context context) {
		super(context);
		init();
	}

	/**
	 * Builds one listener per network type: on click it reports Auth/Social with the type name as
	 * label, then queues the permission check, passing it the sign-in request wrapped by
	 * SystemWideEvent.upgrade.
	 */
	public View.OnClickListener fireSocialLoginEvent(final OnSocialSignInRequest.Type type) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Social, type.toString());
				requestHandler
						.enqueuRequest(
								BeldenixRequestFactory
										.checkPermission(
												android.Manifest.permission.GET_ACCOUNTS,
												SystemWideEvent.upgrade(new OnSocialSignInRequest(type)))
								);
			}
		};
	}

	private void init() {
        // In the layout editor preview only the layout is drawn, and injection, listeners and
        // enablement are skipped.
        if (isInEditMode()) {
            inflate(getContext(), R.layout.social_login, this);
            return;
        }
		// Members are injected before inflation so requestHandler and googleApiAvailability exist
		// when the listeners are built. View fields can only be injected after inflate, once the
		// ImageViews are children of this layout.
		RoboGuice.getInjector(getContext()).injectMembers(this);
		inflate(getContext(), R.layout.social_login, this);
		RoboGuice.getInjector(getContext()).injectViewMembers(this);

		signInFacebook.setOnClickListener(fireSocialLoginEvent(OnSocialSignInRequest.Type.FACEBOOK));
		signInLinkedIn.setOnClickListener(fireSocialLoginEvent(OnSocialSignInRequest.Type.LINKEDIN));
		signInTwitter.setOnClickListener(fireSocialLoginEvent(OnSocialSignInRequest.Type.TWITTER));
		signInGooglePlus.setOnClickListener(fireSocialLoginEvent(OnSocialSignInRequest.Type.GOOGLE));

        int status = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
		// Enabled on SUCCESS and also on an error the user can resolve, such as an out-of-date
		// Play services install; any other status disables it.
		signInGooglePlus.setEnabled(status == ConnectionResult.SUCCESS ||
                googleApiAvailability.isUserResolvableError(status));

		signInFacebook.setEnabled(false);
		signInLinkedIn.setEnabled(false);
		signInTwitter.setEnabled(false);

        ColorMatrix opacityMatrix = new ColorMatrix();
        opacityMatrix.setScale(1.0f, 1.0f, 1.0f, 0.6f);
        ColorMatrix desaturationMatrix = new ColorMatrix();
        desaturationMatrix.setSaturation(0.1f);
        // setConcat(opacity, desaturation) gives opacity × desaturation, so colours first keep 10%
        // saturation and then alpha is scaled by 0.6; a fully opaque pixel at 255 becomes 153.
        desaturationMatrix.setConcat(opacityMatrix, desaturationMatrix);
        ColorMatrixColorFilter greyScaleMatrix =
                new ColorMatrixColorFilter(desaturationMatrix);

        // A null filter clears any greying, so enabled buttons keep their normal colours.
        signInGooglePlus.setColorFilter(signInGooglePlus.isEnabled() ? null : greyScaleMatrix);
        signInFacebook.setColorFilter(signInFacebook.isEnabled() ? null : greyScaleMatrix);
        signInLinkedIn.setColorFilter(signInLinkedIn.isEnabled() ? null : greyScaleMatrix);
        signInTwitter.setColorFilter(signInTwitter.isEnabled() ? null : greyScaleMatrix);
    }
}
