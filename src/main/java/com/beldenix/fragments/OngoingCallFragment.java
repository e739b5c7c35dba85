/*
 * Drives the in-call screen: it shows the remote party, elapsed time, call type, encryption and a
 * six-step signal icon, and lets the user answer, hang up, mute, send keypad tones and pick an
 * audio route. Call actions and tones go to WorkerService, while mute and routing are set directly
 * on the injected AudioManager and then redrawn by updateAudioState. Screen content is rebuilt
 * from WorkerService.getCallState() on each call-state event and once in onViewCreated. A headset
 * receiver, registered in onResume and removed in onPause, keeps btConnected current, and that
 * flag decides whether the speaker button toggles the speakerphone or opens a bottom-sheet route
 * chooser.
 */
package com.beldenix.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.events.OnCallsStateChanged;
import com.beldenix.events.OnDialogShowEvent;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.logging.L;
import com.beldenix.service.WorkerService;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import javax.inject.Inject;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_OngoingCall)
@ContentView(R.layout.fragment_ongoing_call)
public class OngoingCallFragment extends BeldenixFragment {

	@InjectView(R.id.cbCallback)
	TextView callType;
	@InjectView(R.id.cbMic)
	AppCompatImageButton mic;
	@InjectView(R.id.cbSpeaker)
	AppCompatImageButton speaker;
	@InjectView(R.id.cbKeypad)
	AppCompatImageButton keypad;
	@InjectView(R.id.cbEncrypt)
	TextView statusEncrypt;
	@InjectView(R.id.tvStatus)
	TextView status;
	@InjectView(R.id.tvNumber)
	TextView number;
	@InjectView(R.id.tvCallerName)
	TextView name;
	@InjectView(R.id.cbBeldenix)
	TextView statusBeldenix;
	@InjectView(R.id.accept_call)
	ImageButton accept;
	@InjectView(R.id.cancel_call)
	ImageButton cancel;
	@InjectView(R.id.ivSignalLevel)
	TextView signal;
	@InjectView(R.id.caller_id_pane)
	LinearLayout callerIdPane;
	@InjectView(R.id.tvCallerId)
	TextView callerId;
	@InjectView(R.id.speaker_label)
	TextView speakerLabel;

	/**
	 * Signal icons indexed by the level computed in callStateChanged; the level is clamped to 0 to
	 * 5, so this array must keep exactly six entries.
	 */
	int[] levelResIDs = new int[]{R.drawable.phone_signal_unact, R.drawable.phone_signal_1, R.drawable.phone_signal_2, R.drawable.phone_signal_3, R.drawable.phone_signal_4, R.drawable.phone_signal_full};

	@InjectView(R.id.keypad_area)
	RelativeLayout keypadArea;
	@InjectView(R.id.keypad_star)
	ImageButton keypad_star;
	@InjectView(R.id.keypad_hash)
	ImageButton keypad_hash;
	@InjectView(R.id.keypad_0)
	ImageButton keypad_0;
	@InjectView(R.id.keypad_1)
	ImageButton keypad_1;
	@InjectView(R.id.keypad_2)
	ImageButton keypad_2;
	@InjectView(R.id.keypad_3)
	ImageButton keypad_3;
	@InjectView(R.id.keypad_4)
	ImageButton keypad_4;
	@InjectView(R.id.keypad_5)
	ImageButton keypad_5;
	@InjectView(R.id.keypad_6)
	ImageButton keypad_6;
	@InjectView(R.id.keypad_7)
	ImageButton keypad_7;
	@InjectView(R.id.keypad_8)
	ImageButton keypad_8;
	@InjectView(R.id.keypad_9)
	ImageButton keypad_9;

	/**
	 * Shared by all twelve keypad buttons; each button's view tag must be a String, which is
	 * passed unchanged as the tone to send.
	 */
	private View.OnClickListener addKeyHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			WorkerService.sendDtmf(getContext(), tag);

		}
	};

	@Inject
	AudioManager audioManager;


	/**
	 * Stays null unless the audio manager reports Bluetooth SCO usable off-call; set in onResume.
	 */
	BluetoothAdapter btAdapter = null;
	/**
	 * True while a headset profile is connected; read by the speaker button and by the chooser to
	 * show or hide the Bluetooth cell.
	 */
	boolean btConnected = false;

	/**
	 * Reacts to headset connection changes and SCO audio updates; only the former changes
	 * btConnected, but both refresh the chooser cells and the route icon.
	 */
	BroadcastReceiver btChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update btConnected
			if (intent != null && BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				btConnected = (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED) == BluetoothHeadset.STATE_CONNECTED);
			}
			methodAdapter.notifyDataSetChanged();
			updateAudioState();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	RecyclerView list;
	/**
	 * Drawable ids that double as route identifiers: the chooser shows each id as an icon and the
	 * click handler compares the id to pick the route.
	 */
	ArrayList<Integer> modes = new ArrayList<>();

	RecyclerView.Adapter<ModeViewHolder> methodAdapter = new RecyclerView.Adapter<ModeViewHolder>() {

		@Override
		public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ModeViewHolder(getLayoutInflater().inflate(R.layout.mode_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ModeViewHolder holder, final int position) {
			holder.bind(modes.get(position), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Earpiece means SCO and speakerphone both off. Each branch sets both flags so
					// only one route is on, matching the order updateAudioState reads them in.
					if (modes.get(position) == R.drawable.phone_talk) {
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(false);
						updateAudioState();
					}
					if (modes.get(position) == R.drawable.bt_audio) {
						audioManager.setBluetoothScoOn(true);
						audioManager.setSpeakerphoneOn(false);
						updateAudioState();
					}
					if (modes.get(position) == R.drawable.volume) {
						audioManager.setBluetoothScoOn(false);
						audioManager.setSpeakerphoneOn(true);
						updateAudioState();
					}

					// The sheet closes 300 ms after a choice rather than at once; the delay is
					// posted on the list view.
					list.postDelayed(new Runnable() {
						@Override
						public void run() {
							methodDlg.dismiss();
						}
					}, 300);
				}
			});
		}

		@Override
		public int getItemCount() {
			return modes.size();
		}
	};

	BottomSheetDialog methodDlg;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The chooser list is built in code as a three-column grid with one cell per route; modes
		// is cleared first so a recreated view does not append the routes twice.
		list = new RecyclerView(getContext());
		list.setHasFixedSize(true);
		list.setLayoutManager(new GridLayoutManager(getContext(), 3));
		modes.clear();
		modes.add(R.drawable.phone_talk);
		modes.add(R.drawable.volume);
		modes.add(R.drawable.bt_audio);
		list.setAdapter(methodAdapter);

		methodDlg = new BottomSheetDialog(getContext());
		methodDlg.setCancelable(true);
		methodDlg.setCanceledOnTouchOutside(true);
		methodDlg.setContentView(list);

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkerService.answerCall(getContext());
			}
		});


		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkerService.dropCall(getContext());
			}
		});

		mic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
				updateAudioState();
			}
		});

		speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a headset connected there are three routes, so a toggle is not enough and
				// the chooser opens instead.
				if (btConnected) {
					methodDlg.show();
				} else {
					audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
				}
				updateAudioState();
			}
		});
		keypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVISIBLE rather than GONE keeps the keypad's space in the layout while hidden.
				keypadArea.setVisibility(keypadArea.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		});

		// Fills the screen right away instead of waiting for the first call-state event; the event
		// argument is not read.
		callStateChanged(null);
		keypad_0.setOnClickListener(addKeyHandler);
		keypad_1.setOnClickListener(addKeyHandler);
		keypad_2.setOnClickListener(addKeyHandler);
		keypad_3.setOnClickListener(addKeyHandler);
		keypad_4.setOnClickListener(addKeyHandler);
		keypad_5.setOnClickListener(addKeyHandler);
		keypad_6.setOnClickListener(addKeyHandler);
		keypad_7.setOnClickListener(addKeyHandler);
		keypad_8.setOnClickListener(addKeyHandler);
		keypad_9.setOnClickListener(addKeyHandler);
		keypad_hash.setOnClickListener(addKeyHandler);
		keypad_star.setOnClickListener(addKeyHandler);

		// The local caller-id pane is shown only for an active outgoing call.
		WorkerService.CallState callState = WorkerService.getCallState();
		if (callState.isActive() && callState.getLastCall() != null && callState.getLastCall().getDirection() == CallDirection.Outgoing) {
			String fullCallNumber = callState.getLastCall().getRemoteAddress().getUserName();
			String localCallerId = getString(R.string.call_without_local_number);
			try {
				// prefix, one digit with the caller id length, then the caller id itself
				if (fullCallNumber != null && fullCallNumber.startsWith("213231237")) {
					// The digit right after the nine-character prefix gives the id length; for
					// example a length of 4 takes characters 10 to 13 as the caller id. A
					// non-digit or a too-short number throws, is logged, and leaves the default
					// text.
					int len = Integer.valueOf(fullCallNumber.substring(9, 10));
					String callerIdNumber = fullCallNumber.substring(10, 10 + len);
					GetAvailableCallerIdsList.CallerID callerID = GetAvailableCallerIdsList.findCallerId(getContext(), callerIdNumber);
					// An id not found in the known list leaves the default text in place.
					if (callerID != null) {
						localCallerId = callerID.getNumber();
					}
				}
			} catch (Exception e) {
				L.e(e);
			}
			GetAvailableCallerIdsList.getCallerId(getContext());
			callerIdPane.setVisibility(View.VISIBLE);
			callerId.setText(localCallerId);
		} else {
			callerIdPane.setVisibility(View.INVISIBLE);
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		// Resolved on each resume so a headset connected while paused is picked up before the
		// receiver takes over.
		btAdapter = audioManager.isBluetoothScoAvailableOffCall() ? BluetoothAdapter.getDefaultAdapter() : null;
		if (btAdapter != null) {
			btConnected = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// Paired with the unregister in onPause, so one registration exists while the fragment is
		// resumed.
		context.registerReceiver(btChangeReceiver, filter);
		((MainActivity) getActivity()).dismissAllDialogs();
		hideKeyboard();
		updateAudioState();
	}

	@Override
	public void onPause() {
		context.unregisterReceiver(btChangeReceiver);
		super.onPause();
	}

	/**
	 * While this fragment is active, each dialog announced through the event bus is dismissed
	 * straight away, keeping the call screen uncovered.
	 */
	void onOpenDialog(@Observes(EventThread.UI) final OnDialogShowEvent openDialogEvent) {
		if (isFragmentActive()) {
			openDialogEvent.getDialogFragment().dismiss();
		}
	}

	private void callStateChanged(@Observes(EventThread.UI) OnCallsStateChanged event) {

		WorkerService.CallState callState = WorkerService.getCallState();
		LinphoneCall call = callState.getLastCall();
		// A start stamp of zero or less means the call hasn't connected; otherwise elapsed whole
		// seconds show as minutes:seconds, e.g. 125 s gives 02:05, and minutes run past 59 with no
		// hour field.
		if (callState.getStartStamp() > 0) {
			long interval = (System.currentTimeMillis() - callState.getStartStamp()) / 1000;
			long minutes = interval / 60;
			long seconds = interval % 60;
			status.setText(String.format("%02d:%02d", minutes, seconds));
		} else {
			status.setText(R.string.calling);
		}

		number.setText(callState.getFormatednumber());
		name.setText(callState.getName());
		// Hidden by default and shown only for an incoming call still in IncomingReceived, so it
		// disappears once the call is answered.
		accept.setVisibility(View.GONE);
		if (call != null && call.getDirection() == CallDirection.Incoming && call.getState() == LinphoneCall.State.IncomingReceived) {
			accept.setVisibility(View.VISIBLE);
		}
		statusBeldenix.setVisibility(View.INVISIBLE);
		callType.setText(callState.getCallType().getName(getContext()));
		updateAudioState();
		LinphoneCall lLinphoneCall = callState.getLastCall();
		boolean encrypted = false;
		// Quality defaults to 5, so with no call the full-signal icon shows.
		float ql = 5;
		if (lLinphoneCall != null) {
			encrypted = callState.isSecure();
			if (lLinphoneCall.getState() == LinphoneCall.State.StreamsRunning) {
				ql = callState.getLastCall().getCurrentQuality();
				// A call flagged secure is still shown as unencrypted if its running streams
				// report no media encryption.
				if (encrypted && lLinphoneCall.getCurrentParamsCopy().getMediaEncryption() == LinphoneCore.MediaEncryption.None) {
					encrypted = false;
				}
			}

			// With a call present, an unreachable network forces level 0; otherwise the level
			// never drops below 1, so 0 stays reserved for no network.
			if (!callState.isNetworkReachable()) {
				ql = 0;
			} else {
				if (ql < 1) ql = 1;
			}
		}

		// E.g. a quality of 3.6 rounds to 4 and picks phone_signal_4; clamping keeps any
		// out-of-range quality inside the six-entry icon array.
		int level = Math.round(ql);
		if (level < 0) {
			level = 0;
		}
		if (level > 5) {
			level = 5;
		}
		statusEncrypt.setVisibility(encrypted ? View.VISIBLE : View.INVISIBLE);
		signal.setCompoundDrawablesWithIntrinsicBounds(0, levelResIDs[level], 0, 0);

	}

	/**
	 * Speakerphone wins over Bluetooth SCO, which wins over the earpiece, when more than one flag
	 * is on.
	 */
	private void updateAudioState() {
		if (audioManager.isMicrophoneMute()) {
			mic.setImageResource(R.drawable.microphone_off);
		} else {
			mic.setImageResource(R.drawable.microphone);
		}
		if (audioManager.isSpeakerphoneOn()) {
			speaker.setImageResource(R.drawable.volume);
			speakerLabel.setText(R.string.speaker);
		} else if (audioManager.isBluetoothScoOn()) {
			speaker.setImageResource(R.drawable.bt_audio);
			speakerLabel.setText(R.string.bluetooth);
		} else {
			speaker.setImageResource(R.drawable.phone_talk);
			speakerLabel.setText(R.string.phone);
		}
	}

	/**
	 * One chooser cell: shows a route icon and forwards taps to the listener built in
	 * onBindViewHolder.
	 */
	class ModeViewHolder extends RecyclerView.ViewHolder {
		final AppCompatImageButton icon;


		public ModeViewHolder(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.icon);
		}

		public void bind(Integer mode, View.OnClickListener clickListener) {
			icon.setImageResource(mode);
			icon.setEnabled(true);
			// The Bluetooth cell is made INVISIBLE, not removed, when no headset is connected, so
			// the grid keeps its three slots.
			if (mode == R.drawable.bt_audio) {
				if (btConnected) {
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.INVISIBLE);
				}
			}
			icon.setOnClickListener(clickListener);
		}
	}

}
