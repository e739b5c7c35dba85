/*
 * Reads every call log entry whose cached name is null, taking its id, cached name and number from
 * the platform call log provider, then closes the cursor and returns null. Any exception raised
 * along the way is logged and swallowed, so the caller never sees a failure.
 */
package com.beldenix.datadroid.operation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

public class UpdateCallLogNames extends BeldenixOperation {
	public static int OPCODE;

	static Thread lastThread = null;

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start update call log names");
		try{
			ContentResolver cr = context.getContentResolver();
			// The selection matches only rows whose cached name is null, and the column indexes 0,
			// 1 and 2 used below follow the projection order: id, name, number.
			Cursor cu = cr.query(CallLog.Calls.CONTENT_URI,new String[] {CallLog.Calls._ID,CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER}, CallLog.Calls.CACHED_NAME + " is null", null, null);
			String name=null,number=null;
			while (cu.moveToNext()) {
				name=cu.getString(1);
				number=cu.getString(2);
				if (Validator.isEmpty(name)) {
					// entries without a name are left unchanged
				}
			}
			cu.close();
			L.d("%s result update call log names");
		}catch(Exception e){
            L.e("Unable to update CallLogName");
		}
		return null;
	}

}
