/*
 * Shows collected logcat text in a scrolling TextView and offers menu actions to send or clear it.
 * The static logContent buffer is the hand-off point. When it is null on resume, an
 * AggregateLogcat request is queued, and onRequestFinished for that opcode calls updateLogsContent
 * to show whatever the buffer holds. Showing the text copies it to the clipboard and nulls the
 * buffer, and onCreate and onPause null it too, so each resume fetches fresh logs.
 */
package com.beldenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.base.BeldenixActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.AggregateLogcat;
import com.beldenix.datadroid.operation.BeldenixOperation;

public class LogCatViewer extends BeldenixActivity {
	/**
	 * Static and public, so code outside this activity can set it. Null means no result is waiting
	 * to be shown.
	 */
	public static StringBuilder logContent;

	TextView textView;

	ScrollView scroller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without DEBUG_MODE no views are built, but the title and buffer reset below still run.
		if (BeldenixApplication.DEBUG_MODE) {
			initViews();
		} else {
			finish();
		}

		setTitle(R.string.logcat_details);
		logContent = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshLogs();
	}

	private void refreshLogs() {
		if (logContent == null) {
			// The text is shown later, when onRequestFinished sees this request type.
			requestHandler.enqueuRequest(BeldenixRequestFactory.aggregateLogCat());
		} else {
			updateLogsContent();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		logContent = null;
	}

	private void updateLogsContent() {
		// Does nothing when no buffer is waiting.
		if (logContent != null) {
			textView.setText(logContent.toString());
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(textView.getText());
			// The buffer is consumed once. Clearing it makes the next refresh queue a new request
			// instead of showing stale text.
			logContent = null;
			// Posting defers the scroll until the new text has been laid out, so it reaches the
			// real bottom.
			scroller.post(new Runnable() {
				public void run() {
					scroller.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(getString(R.string.send)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getTitle());
				intent.putExtra(Intent.EXTRA_TEXT, textView.getText());
				startActivity(intent);
				return true;
			}
		});
		menu.add(getString(R.string.cabapi_logs_clear)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A null selection deletes every row at LOGS_URI. Because logContent is null after
				// display, the refresh then queues a fresh aggregate request.
				getContentResolver().delete(BeldenixOperation.LOGS_URI, null, null);
				refreshLogs();
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		// Finished requests of any other type are ignored here.
		if (request.isOfType(AggregateLogcat.OPCODE)) {
			updateLogsContent();
		}
	}

	private void initViews() {
		scroller = new ScrollView(this);
		textView = new TextView(this);
		scroller.addView(textView);
		setContentView(scroller);
	}
}
