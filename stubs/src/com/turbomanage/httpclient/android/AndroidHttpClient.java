/*
 * Stand-in for the Android part of basic-http-client, which no registry serves: an AsyncHttpClient
 * that runs each request through tryMany on an AsyncTask and answers the callback on the main thread.
 */
package com.turbomanage.httpclient.android;

import android.os.AsyncTask;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

public class AndroidHttpClient extends AsyncHttpClient {

    public AndroidHttpClient(String baseUrl) {
        super(new AsyncRequestExecutorFactory() {
            @Override
            public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client,
                                                                final AsyncCallback callback) {
                return new AsyncRequestExecutor() {
                    @Override
                    public void execute(final HttpRequest request) {
                        new AsyncTask<Void, Void, HttpResponse>() {
                            private Exception error;

                            @Override
                            protected HttpResponse doInBackground(Void... params) {
                                try {
                                    return client.tryMany(request);
                                } catch (Exception e) {
                                    error = e;
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(HttpResponse response) {
                                if (response != null) callback.onComplete(response);
                                else callback.onError(error);
                            }
                        }.execute();
                    }
                };
            }
        }, baseUrl);
    }
}
