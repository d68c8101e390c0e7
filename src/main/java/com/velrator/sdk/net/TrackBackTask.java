/*
 * Runs one HTTP GET off the main thread and reports the outcome to an optional IAsyncResult
 * listener. doInBackground returns the response body for a 200 status and null for anything else.
 * onPostExecute turns that result into a success or failure callback.
 */
package com.velrator.sdk.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class TrackBackTask extends AsyncTask<String, Integer, String> {
    private IAsyncResult listener = null;

    private int timeoutMillis = 3000;

    public TrackBackTask(final int timeout) {
        // The constructor takes seconds: 3 becomes 3000 ms, used as both the connect and the read
        // timeout, so the field's initial value is always replaced.
        this.timeoutMillis = timeout * 1000;
    }

    public final void setListener(final IAsyncResult listener) {
        this.listener = listener;
    }

    @Override
    protected final String doInBackground(final String... urls) {
        final BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, this.timeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParameters, this.timeoutMillis);

        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse;

        String result = null;
        try {
            // Only the first URL argument is requested; any further ones are ignored.
            final HttpGet httpGet = new HttpGet(urls[0]);

            httpResponse = httpClient.execute(httpGet);

            // Checking the response code
            final StatusLine line = httpResponse.getStatusLine();
            final int responseCode = line.getStatusCode();
            if (responseCode != 200) {
                // The body of a non-200 response is closed before throwing, and the catch below
                // turns the IOException into a null result.
                httpResponse.getEntity().getContent().close();

                throw new IOException(line.getReasonPhrase());
            }

            /*
             * Collects the received data
             */
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(output);
            /*
             * Closing the stream
             */
            output.close();
            /*
             * Converts back to a string from the "bytes" format
             */
            result = output.toString();

        } catch (final ClientProtocolException ex) {
        } catch (final IOException ex) {
        }

        // A 200 response with an empty body gives an empty string, not null, so it still counts as
        // success; the body is decoded with the platform default charset.
        return result;
    }

    @Override
    protected final void onPostExecute(final String result) {
        // Without a listener the result is dropped.
        if (this.listener != null && result != null) {
            this.listener.onTrackBackSuccess();
        } else if (this.listener != null) {
            this.listener.onTrackBackFailure();
        }
    }
}
