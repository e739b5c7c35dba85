/*
 * Builds a plain-text log report and hands it to the viewer through the static
 * LogCatViewer.logContent field rather than in the returned bundle, which is null. The report
 * starts with the app name, version and device UUID and a separator line. Each stored log row then
 * follows as its date, its message and a blank line.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.LogCatViewer;
import com.beldenix.classic.R;
import com.beldenix.util.ApplicationBuildVersion;

import java.util.Date;

/** Operation that aggregates stored log entries into single string */
public class AggregateLogcat extends BeldenixOperation {
	/**
	 * Operation code of this request
	 */
	public static int OPCODE;

	/**
	 * Executes the operation itself.
	 */
	@Override public Bundle execute(Context context, Request request) throws ConnectionException,
			DataException, CustomRequestException {
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append(
				String.format("%s %s\n",
						context.getString(R.string.app_name),
						ApplicationBuildVersion.getVersionName(context))
		);
		contentBuilder.append(String.format("UUID: %s\n", getBeldenixDeviceUUID(context)));
		contentBuilder.append("--------------------------\n\n");
		// No projection or sort order is given, so columns are read by position: column 0 as epoch
		// milliseconds, column 1 as the message, in whatever order the provider returns.
		Cursor cursor = context.getContentResolver().query(LOGS_URI, null, null, null, null);
		// A null cursor leaves a report with only the header.
		if (cursor!=null) {
			while(cursor.moveToNext()) {
				Long timestamp = cursor.getLong(0);
				String message = cursor.getString(1);
				// Date.toString renders the time in the default time zone.
				contentBuilder.append(new Date(timestamp).toString());
				contentBuilder.append("\n");
				contentBuilder.append(message);
				contentBuilder.append("\n");
				contentBuilder.append("\n");
			}
			cursor.close();
		}
		LogCatViewer.logContent = contentBuilder;
		return null;
	}
}
