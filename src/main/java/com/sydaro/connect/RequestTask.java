/*
 * Base for HTTP request tasks: a subclass's doInBackground fills success, errorCode and
 * errorMessage, and its onPostExecute reads them to call the callback set through
 * setOnLoadCompleteListener.
 */
package com.sydaro.connect;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class RequestTask extends AsyncTask<Void, Object, Response> {

    protected boolean success = false;
    protected int errorCode;
    protected String errorMessage = "";
    protected RequestCallback callback;
    protected HttpRequestBase requestBase;

    public RequestTask(HttpRequestBase requestBase){
        this.requestBase = requestBase;
    }
    public void setOnLoadCompleteListener(RequestCallback callback) {
        this.callback = callback;
    }

    public void exec(Executor exec) {
        // From Honeycomb on, the task runs on the given executor; older versions use AsyncTask's
        // default execution and ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(exec);
        } else {
            this.execute();
        }
    }

    public String getUrl(){
        return requestBase.getURI().toString();
    }
    public RequestCallback getCallback(){
        return callback;
    }
}
