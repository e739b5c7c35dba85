/*
 * Uploads a document read from a content URI to the remote DocsOnFlyUpload method as a hand-built
 * multipart/form-data body. execute opens the URI and wraps the stream and DID in a
 * DocumentEntity. A Response then installs that entity as the connection's POST object, and the
 * entity writes the part headers, raw bytes and closing delimiter when writeTo is called. The
 * server's code and description go back in the bundle unchecked.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class UploadDocs extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "DocsOnFlyUpload"; 
	public static int OPCODE;

	public static final String DIDID = "DID_ID";
	public static final String DOC_URI = "DOC_URI";

	public class DocumentEntity implements HttpEntity {
		private static final String LINE_FEED = "\n";
		/**
		 * Delimiter lines in the body are "--" plus this value, and the last one adds a trailing
		 * "--"; the Content-Type header carries the value alone.
		 */
		private static final String BOUNDARY = "----WebKitFormBoundarydbgoDQxVnXgA1Q0i";
		private final InputStream stream;
		private final String didid;
		/**
		 * Set by copyStream when reading or writing fails, and checked by writeTo right after the
		 * copy.
		 */
		private Exception copyError;

		public DocumentEntity(String didid,InputStream stream){
			this.didid=didid;
			this.stream = stream;
		}

		@Override
		public boolean isRepeatable() {
			return false;
		}

		@Override
		public boolean isChunked() {
			return false;
		}

		@Override
		public long getContentLength() {
			return 0;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return null;
		}

		@Override
		public Header getContentType() {
			return new BasicHeader("Content-Type","multipart/form-data; boundary="+ BOUNDARY);
		}

		@Override
		public Header getContentEncoding() {
			return null;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		/**
		 * Copies in 1024-byte chunks until read returns -1; failures are stored in copyError
		 * instead of thrown, leaving output partly written.
		 */
		public void copyStream(InputStream input, OutputStream output)  {
			try {
				byte[] buffer = new byte[1024]; // Adjust if you want
				int bytesRead;
				while ((bytesRead = input.read(buffer,0,buffer.length)) != -1)
				{
				    output.write(buffer, 0, bytesRead);
				}   
			}catch (Exception e){ copyError = e; }
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			OutputStreamWriter writer=new OutputStreamWriter(out);
			writer.write("------WebKitFormBoundarydbgoDQxVnXgA1Q0i\n");
			writer.write("Content-Type: image/jpeg\n");
			// For DID "42" this gives "doc-<current millis>-42.jpg", so each upload gets a
			// time-stamped name.
			String fileName = "doc-"+String.valueOf(System.currentTimeMillis())+"-"+didid+".jpg";
			writer.write("Content-Disposition: form-data; name=\"file_document\";filename=\""+fileName+"\""+"\n");
			writer.write(LINE_FEED);
			// The writer buffers, so it must be flushed before raw bytes go straight to out, or
			// the headers would land after the file data.
			writer.flush();
			copyStream(stream,out);
			if (copyError != null) throw new IOException(copyError);
			writer.write("\n");
			writer.write("------WebKitFormBoundarydbgoDQxVnXgA1Q0i--\n");
			// Closing the OutputStreamWriter also closes the underlying connection stream.
			writer.close();
		}

		@Override
		public void consumeContent() throws IOException {
		}
	}

	public class Response extends GenericService2Response {
		private final Object entity;

		public Response(DocumentEntity entity) {
			this.entity=entity;
		}

		@Override
		protected void prepareConnection(NetworkConnection connection) {
			super.prepareConnection(connection);
			connection.setPostObject(entity);
		}
		
		/**
		 * Left empty so a non-zero response code does not throw; execute copies code and desc into
		 * the result for the caller to inspect.
		 */
		@Override
		protected void checkErrors(Context context)
				throws DataException, CustomRequestException,
				ConnectionException {
		}
	}

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		String did = request.getString(DIDID);
		Uri uri = (Uri) request.getParcelable(DOC_URI);

		Bundle result=new Bundle();
		try {
			InputStream stream = context.getContentResolver().openInputStream(uri);
			try {
				Response response = requestBeldenixCABAPI(context, new Response(new DocumentEntity(did,stream)), URL_TELECOMAX_METHOD,did,"passport","document");
				result.putInt("ResponseCode", response.code);
				result.putString("ResponseMessage", response.desc);
			} finally {
				// An IOException from close is caught below and only logged, so the already filled
				// result is still returned.
				stream.close();
			}
		} catch (FileNotFoundException e) {
			L.d("Can't open attachment ",e);
			throw new DataException(e);
		} catch (IOException e) {
			L.d("Can't close attachment input stream",e);
		}
		L.d("%s result", URL_TELECOMAX_METHOD);
		return result;
	}
}
