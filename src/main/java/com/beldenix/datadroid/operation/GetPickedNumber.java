/*
 * Looks up the phone number in the contact data row whose Uri is passed under NUMBER, and returns
 * it under the same key after passing it through normalizedNumber.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

public class GetPickedNumber extends BeldenixOperation {
    public static int OPCODE;
    public static String NUMBER = "NUMBER"; 
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        Bundle out = new Bundle();
        
        final Uri cUri = (Uri) request.getParcelable(NUMBER);
        Cursor phones = context.getContentResolver().query(cUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null,null,null);
        String number = null;
        // A null cursor or an empty result leaves number null, and null is still handed to
        // normalizedNumber.
        if (phones != null) {
            try {
                if (phones.moveToFirst()) {
                    number = phones.getString(0);
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                phones.close();
            }
        }
        out.putString(NUMBER, normalizedNumber(context, number));
        return out;
    }
}
