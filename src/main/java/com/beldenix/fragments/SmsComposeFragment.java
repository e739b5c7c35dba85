/*
 * Builds the SMS compose tab: a phone field with a contact-picker button and a message field, each
 * pushing its current text into an RxJava BehaviorSubject. While the fragment is resumed, the
 * latest number and message are combined into a cost request, which is throttled and enqueued on
 * the request handler; the price or error then appears as helper text under the fields. The send
 * button enqueues a send request built from the same latest values. On success it shows a toast
 * and fires a global OnSelectSmsHistoryTab event. Contact picking goes through the system picker
 * and then a separate request that turns the picked contact into a number.
 */
package com.beldenix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.GetCostSendSmsNexmo;
import com.beldenix.datadroid.operation.GetPickedNumber;
import com.beldenix.datadroid.operation.SendSMSNexmo;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.events.OnSelectSmsHistoryTab;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.ui.custom.PhoneInputLayout;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_InputNumber)
@ContentView(R.layout.fragment_sms_compose)
public class SmsComposeFragment extends BeldenixFragment {

    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry it.
     */
    final static public Integer PICK_CONTACT = 191;

    @InjectView(R.id.contact_input)
    PhoneInputLayout contactInput;

    @InjectView(R.id.sms_content)
    AppCompatEditText smsContent;

    @InjectView(R.id.sms_content_info)
    TextInputLayout smsContentInfo;

    @InjectView(R.id.send)
    AppCompatButton send;


    /**
     * These hold the latest number and message text. Being BehaviorSubjects, they replay their
     * last value to each new subscriber, so the cost pipeline rebuilt in every onResume starts
     * from the current fields, and the send button can read getValue().
     */
    BehaviorSubject<String> smsNumberSubject = BehaviorSubject.create();
    BehaviorSubject<String> smsContentSubject = BehaviorSubject.create();

    /**
     * Scale used in onRequestFinished to round the cost to three decimals.
     */
    BigDecimal costPrecision = new BigDecimal(1000);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The phone layout's backspace view is reused as a contacts button that opens the system
        // picker, filtered to phone entries.
        contactInput.backspace.setImageResource(R.drawable.contacts_icn_act);
        contactInput.backspace.setVisibility(View.VISIBLE);
        contactInput.backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                startActivityForResult(intent, PICK_CONTACT);
            }
        });

        // Works with onKeyEvent: a Next action from the keyboard on the number field moves focus
        // to the message field.
        this.bindDoneEvent(contactInput.getInput().getEditText(), EditorInfo.IME_ACTION_NEXT);

        contactInput.showError(true);

        contactInput.getInput().getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                smsNumberSubject.onNext(s.toString());
            }
        });

        // Seeds the number subject, because combineLatest only emits once both subjects have a
        // value.
        smsNumberSubject.onNext(contactInput.getPhoneNumber());

        smsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only while the message is non-empty; the number is not checked
                // here.
                if(s.length()!=0)
                    send.setEnabled(true);
                else
                    send.setEnabled(false);
                smsContentSubject.onNext(s.toString());
            }
        });

        // Setting the same text again runs the watcher once, so the send button's enabled state
        // matches any text already in the field.
        smsContent.setText(smsContent.getText());
        smsContentSubject.onNext(smsContent.getText().toString());

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Sends whatever the subjects last held, which is the current field text, since
                // both watchers push every edit.
                requestHandler.enqueuRequest(BeldenixRequestFactory.sendSmsNexmo(smsNumberSubject.getValue(), smsContentSubject.getValue()));
            }
        });
    }

    /**
     * Receives keyboard action events; only IME_ACTION_NEXT is handled and any other action is
     * ignored.
     */
    private void onKeyEvent(@Observes OnKeyboardAction ka) {
        switch(ka.getResult()) {
            case EditorInfo.IME_ACTION_NEXT:
                smsContent.requestFocus();
                break;
        }
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.compose);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns a non-OK code and is ignored. The chosen contact URI is
        // resolved to a number by a request whose result arrives in onRequestFinished.
        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Request req = BeldenixRequestFactory.getPickedNumber(data.getData());
            requestHandler.enqueuRequest(req);
        }

    }


    @Override
    public void onRequestDataError(Request r) {
        super.onRequestDataError(r);
    }

    /**
     * Routes request errors to helper text. Cost errors with code 3 or 4 go under the number
     * field; other cost codes and all send errors go under the message field, and the other
     * field's error is set to the empty string. Any other request or exception falls back to the
     * base handling.
     */
    @Override
    public void onRequestCustomError(Request r, Bundle b) {
        Exception e = BeldenixRequestHandler.getRequestException(b);

        if(r.isOfType(GetCostSendSmsNexmo.OPCODE) && e instanceof GetCostSendSmsNexmo.UnknownSmsCostException) {
            GetCostSendSmsNexmo.UnknownSmsCostException ue = (GetCostSendSmsNexmo.UnknownSmsCostException) e;
            Integer i = ue.getCode();
            if(i==3 || i==4) {
                smsContentInfo.setError("");
                contactInput.getInput().setError(e.getMessage());
            }
            else {
                smsContentInfo.setError(e.getMessage());
                contactInput.getInput().setError("");
            }
        }
        else if(r.isOfType(SendSMSNexmo.OPCODE) && e instanceof SendSMSNexmo.SmsSendException) {
            SendSMSNexmo.SmsSendException se = (SendSMSNexmo.SmsSendException) e;
            se.getCode().intValue();
            smsContentInfo.setError(e.getMessage());
            contactInput.getInput().setError("");
        }
        else {
            super.onRequestCustomError(r, b);
        }
    }

    @Override
    public void onRequestFinished(Request r, Bundle b) {
        super.onRequestFinished(r, b);

        // The picked number replaces the field only when the result bundle holds one.
        if(r.isOfType(GetPickedNumber.OPCODE)) {
            String number = b.getString(GetPickedNumber.NUMBER);
            if (number != null)
                contactInput.setPhoneNumber(number);
        }
        else if(r.isOfType(SendSMSNexmo.OPCODE)) {
            Toast.makeText(getActivity(), R.string.sms_sent, Toast.LENGTH_LONG ).show();

            // SmsFragment observes this event and switches its pager to the history tab, and
            // SmsHistoryFragment observes it and fetches the history again.
            OnSelectSmsHistoryTab swithToHistory = new OnSelectSmsHistoryTab();
            fireGlobal(swithToHistory);
        }
        else if(r.isOfType(GetCostSendSmsNexmo.OPCODE)) {
            // The float price is scaled by 1000, rounded and divided back, keeping three decimals:
            // a PRICE_FULL of 0.0456 gives 45.6, rounds to 46 and shows as 0.046.
            BigDecimal fullCost = new BigDecimal(Math.round(costPrecision.longValue()*b.getFloat("PRICE_FULL"))).divide(costPrecision);

            smsContentInfo.setError(String.format(getString(R.string.sms_cost), fullCost));
            contactInput.getInput().setError("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // combineLatest builds a new cost request whenever either subject changes. The chain ends
        // at pause and is rebuilt on each resume. sample passes on only the newest request in each
        // 300 ms window, so fast typing yields at most one request per window.
        Observable.combineLatest(smsNumberSubject, smsContentSubject,
                new BiFunction<String, String, Request>() {
                    @Override
                    public Request apply(String contact, String content) throws Exception {
                        return BeldenixRequestFactory.getCostSendSmsNexmo(contact, content);
                    }
        })
        .takeUntil(fragmentPaused())
        .sample(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Request>() {
            @Override
            public void accept(Request l) throws Exception {
                // Any pending cost request is cancelled first, so only the newest text is priced.
                requestHandler.cancelRequestType(l.getRequestType());
                requestHandler.enqueuRequest(l);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hides the keyboard when the pager moves this tab out of view.
        if(!isVisibleToUser)
            hideKeyboard();

        super.setUserVisibleHint( isVisibleToUser);
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Completing the subjects ends any subscriber still attached, and every pending request is
        // cancelled along with the fragment.
        smsNumberSubject.onComplete();
        smsContentSubject.onComplete();
        requestHandler.cancelAllRequests();
        super.onDestroy();
    }
}
