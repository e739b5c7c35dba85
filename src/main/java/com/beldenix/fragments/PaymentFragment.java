/*
 * Lets the user top up the balance: it lists payment methods and, when a row is tapped, checks the
 * typed amount and opens PaymentWebFragment with the method and amount. The list first shows
 * cached methods; onResume asks for a fresh copy when the fragment is visible, and
 * onRequestFinished reloads the cache and redraws. A rewarded-video pane is shown only when an ad
 * is loaded; otherwise it is hidden and a load is started, and each OnRewardedVideoReady event
 * repeats that check.
 */
package com.beldenix.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chartboost.sdk.Chartboost;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.PayMethod;
import com.beldenix.datadroid.operation.GetPaymentMethods;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.events.OnRewardedVideoReady;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.ui.custom.RoundedImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.inject.Inject;
import com.mopub.mobileads.MoPubRewardedVideos;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_AddBalance)
@ToolbarContentView(R.layout.fragment_payment)
public class PaymentFragment extends BeldenixToolbarFragment {

	/**
	 * Lowest accepted amount; smaller entries are rejected in selectPaymentMethod.
	 */
	private static final Double MINIMAL_PAYMENT_AMOUNT = 5D;

	@InjectView(R.id.list)
	RecyclerView list;

	@InjectView(R.id.amount)
	EditText amount;

	@InjectView(R.id.watch)
	AppCompatButton watch;


	@InjectView(R.id.mopub)
	LinearLayout mopub;

	@InjectView(R.id.tilAmount)
	TextInputLayout amountInput;


	@Inject
	MainActivity mainActivity;


	PaymentMethodsAdapter adapter = new PaymentMethodsAdapter();
	private GetPaymentMethods.OrderedMethods methods = null;


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cache may be null, which getItemCount treats as an empty list until the request
		// finishes.
		methods = GetPaymentMethods.cached(getContext());

		list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));
		list.setAdapter(adapter);
		validateClearErrorOnInput(amountInput);
		watch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account id is handed to both ad libraries as the custom id for this viewing.
				String customId = GetUserData.getAccountUserId(context);
				Chartboost.setCustomId(customId);
				MoPubRewardedVideos.showRewardedVideo("YOUR_MOPUB_AD_UNIT_ID", customId);
			}
		});
	}

	void onRewardedVideoReady(@Observes final OnRewardedVideoReady event) {
		if (MoPubRewardedVideos.hasRewardedVideo("YOUR_MOPUB_AD_UNIT_ID")) {
			ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.ShowButton);
			mopub.setVisibility(View.VISIBLE);
		} else {

			mopub.setVisibility(View.GONE);
			MoPubRewardedVideos.loadRewardedVideo("YOUR_MOPUB_AD_UNIT_ID");
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.refill_balanse);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The request is queued only while visible; the ad check below runs either way, with a
		// null event that the handler does not read.
		if (this.isVisible()) {
			requestHandler.enqueuRequest(BeldenixRequestFactory.getPaymentMethods());
			hideKeyboard();
		}
		onRewardedVideoReady(null);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		// Other request types finishing here leave the list untouched.
		if (request.isOfType(GetPaymentMethods.OPCODE)) {
			methods = GetPaymentMethods.cached(getContext());
			adapter.notifyDataSetChanged();
		}
	}

	class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodViewHolder> {

		@Override
		public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PaymentMethodViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_payment_system, parent, false));
		}

		@Override
		public void onBindViewHolder(PaymentMethodViewHolder holder, int position) {
			holder.apply(position);
		}

		@Override
		public int getItemCount() {
			// Delegates to the fragment so the adapter and the bind guard share the same null
			// checks.
			return PaymentFragment.this.getItemCount();
		}
	}

	public int getItemCount() {
		// Zero while neither the cache nor its method list exists.
		return methods != null && methods.pay_methods != null ? methods.pay_methods.size() : 0;
	}

	class PaymentMethodViewHolder extends RecyclerView.ViewHolder {

		TextView paymentName;
		RoundedImageView logo;

		public PaymentMethodViewHolder(View itemView) {
			super(itemView);
			paymentName = itemView.findViewById(R.id.payment_name);
			logo = itemView.findViewById(R.id.logo);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getAdapterPosition();
					// NO_POSITION is returned while the row is being removed or rebound; such taps
					// are dropped.
					if (position == RecyclerView.NO_POSITION) return;
					selectPaymentMethod(position);
				}
			});
		}

		public void apply(int position) {
			// The name is cleared first so a recycled row never keeps an old name when the
			// position is out of range.
			paymentName.setText(null);
			if (position < getItemCount()) {
				PayMethod paymentMethod = methods.pay_methods.get(position);
				paymentName.setText(paymentMethod.description);
				logo.setImageDrawable(getPaymentDrawable(paymentMethod.request));
			}
		}
	}

	private void selectPaymentMethod(int position) {
		hideKeyboard();
		// Empty or non-numeric text leaves the amount null, which counts as invalid.
		Double amountValue = null;
		try {
			amountValue = Double.parseDouble(amount.getText().toString());
		} catch (NumberFormatException ignored) {
		}
		// The limit defaults to 1000 without cached user data; a null pay_countrol_max_sum removes
		// the upper bound.
		Float limit = 1000F;
		GetUserData.Response userData = GetUserData.cached(getContext());
		if (userData != null) {
			limit = userData.pay_countrol_max_sum;
		}
		// With limit 1000: "3" fails the minimum of 5, "1500" fails the maximum, "50" passes; the
		// error message shows the limit.
		if ((amountValue == null) || amountValue < MINIMAL_PAYMENT_AMOUNT || (limit != null && amountValue > limit)) {
			amountInput.setError(getString(R.string.summ_limit, limit));
			amount.requestFocus();
		} else {
			Bundle args = new Bundle();
			PayMethod payMethod = methods.pay_methods.get(position);
			args.putString("requestMethod", payMethod.request);
			args.putString("requestTitle", payMethod.description);
			args.putDouble("summ", amountValue);
			PaymentWebFragment paymentWebFragment = new PaymentWebFragment();
			paymentWebFragment.setArguments(args);
			mainActivity.showFragment(paymentWebFragment);

			// The amount is reported truncated to a whole number, e.g. 12.75 becomes 12.
			ReporterHelper.event(ReporterHelper.Category.Balance, ReporterHelper.Action.PayIntent, payMethod.request, amountValue.longValue());
		}
	}


	/**
	 * Maps a request string to a drawable named pm_ plus the lower-cased string with each
	 * character outside a-z, 0-9 and underscore replaced by an underscore, e.g. "Visa-Card" gives
	 * pm_visa_card. A null request, or a missing drawable whose identifier 0 makes getDrawable
	 * throw, falls through to pm_unknown and logs both names.
	 */
	public Drawable getPaymentDrawable(String request) {
		// may be null

		String filteredName = request;
		try {
			filteredName = request.toLowerCase().replaceAll("[^a-z0-9_]", "_");
			return getResources().getDrawable(getResources().getIdentifier("pm_" + filteredName, "drawable", getContext().getPackageName()));
		} catch (Exception ignored) {
		}
		Drawable unknownDrawable = getResources().getDrawable(getResources().getIdentifier("pm_unknown", "drawable", getContext().getPackageName()));
		L.d("Payment system not found " + request + "->" + filteredName);
		return unknownDrawable;
	}

}
