/*
 * Opens a stream to a fixed remote file over HTTP and closes it at once without reading it.
 * Malformed-URL and I/O errors are only logged, so the operation does not fail on them and always
 * returns null. URL_TELECOMAX_METHOD is used only as a log tag.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TestMethod extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "testMethod";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		try {
			URL url = new URL("http://mirror.learn.ac.lk/linuxmint//stable/16/linuxmint-16-cinnamon-dvd-64bit.iso");
			// Opening the input stream sends the request; closing it right away discards the body.
			InputStream iss = url.openConnection().getInputStream();
			iss.close();
		}catch ( MalformedURLException e ) {
			L.e( e );
		} catch( IOException e) {
			L.e( e );
		}

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
