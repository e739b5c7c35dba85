/*
 * Runs checkPermission for the permission name carried in the request under PERMISSION and returns
 * no result bundle, so any outcome has to come from checkPermission itself.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Checks the permission named in the request.
 */
public class CheckPermission extends BeldenixOperation {

	public static final String PERMISSION = "PERMISSION";
	/**
	 * Declared as a request key, but execute reads only PERMISSION.
	 */
	public static final String EVENT = "EVENT";
	public static int OPCODE;

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {

		checkPermission(context, request.getString(PERMISSION));
		return null;

	}

}
