/*
 * Runs one HTTP request on the shared client from Request, parses the body as a JSON object and
 * decides success from it, then reports to the callback on the UI thread. The checkResult flag
 * picks one of two success rules: with it, the body's "result" must be "ok"; without it, the
 * nested "meta"."code" must be "200". doInBackground only records success, errorCode and
 * errorMessage in the fields inherited from RequestTask, and onPostExecute turns them into either
 * onSuccess or a MobbError.
 */
package com.sydaro.connect;

import android.text.TextUtils;

import com.sydaro.util.MyLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that fetch data with provided http request
 */
public class JSONRequestTask extends RequestTask {

    public JSONRequestTask(HttpRequestBase requestBase, boolean checkResult){
        super(requestBase);
        this.checkResult = checkResult;
    }

    private boolean checkResult;

    @Override
    protected void onPostExecute(Response response) {
        //if success send response else send error
        if (success) {
            callback.onSuccess(response);
        } else {
            MobbError error = new MobbError();
            // response is null when the request or parsing failed before a Response was built;
            // otherwise the parsed body is attached to the error so callers can read the server's
            // own fields.
            if (response != null) {
                JSONObject respJSON = response.getJsonResult();
                error.setJson(respJSON);
            }
            error.setErrorCode(errorCode);
            error.setMessage(errorMessage);
            callback.onError(error);
        }
    }

    @Override
    protected Response doInBackground(Void... voids) {
        Response response = null;

        try {
            // Send request with apache client
            HttpResponse resp = null;
            resp = Request.getThreadSafeClient().execute(requestBase);

            HttpEntity responEntity = resp.getEntity();

            // Controls response and create Response object from JSON result
            if (responEntity != null) {
                try {
                    // Read and parse failures below are logged and kept as errorMessage, which
                    // reaches the caller through the MobbError.
                    String result = EntityUtils.toString(responEntity);
                    if (result != null) {
                        JSONObject respJSON = new JSONObject(result);
                        response = new Response(respJSON);
                        //if backend json result doesn't have "result" element, but instagram json needs check result as false
                        if(!checkResult&&!respJSON.has("result")){
                            success = true;
                        }
                        if(checkResult){
                            final String SUCCESS_STATUS = "ok";

                            String status = respJSON.optString("result");
                            if((!TextUtils.isEmpty(status)&&status.equals(SUCCESS_STATUS))){
                                success = true;
                            }else{
                                // A failed "result" takes its error code from "code", and
                                // "error_code" wins when both are present because it is read
                                // second; for example {"result":"fail","code":5,"error_code":7}
                                // ends with errorCode 7.
                                if(respJSON.has("code")){
                                    errorCode = respJSON.getInt("code");
                                }
                                if(respJSON.has("error_code")) {
                                    success = false;
                                    errorCode = respJSON.getInt("error_code");
                                }
                            }

                        }else{
                            String metaNode = "meta";
                            String codeNode = "code";
                            String status = respJSON.getJSONObject(metaNode).getString(codeNode);
                            if(status.equals("200")){
                                success = true;
                            } else {
                                try{
                                    // A non-200 meta code becomes the error code when it is
                                    // numeric, so "400" gives 400; a non-numeric code gives 0.
                                    errorCode = Integer.valueOf(status);
                                    success = false;
                                }catch(NumberFormatException nfe){
                                    success = false;
                                    errorCode = 0;
                                }
                            }
                        }

                    } else {
                        throw new JSONException("Null string error.");
                    }
                } catch (JSONException e) {
                    MyLog.e(this, e.getMessage());
                    errorMessage = e.getMessage();
                } catch (IOException e) {
                    MyLog.e(this, e.getMessage());
                    errorMessage = e.getMessage();
                } catch (ParseException e) {
                    MyLog.e(this, e.getMessage());
                    errorMessage = e.getMessage();
                }

                // Consuming the entity releases the pooled connection back to the thread-safe
                // connection manager so later requests can reuse it.
                responEntity.consumeContent();

            } else {
                MyLog.e(this, "Response entity is null");
                errorMessage = "Response entity is null";
            }
        } catch (IOException e) {
            MyLog.e(this, e.getMessage());
            errorMessage = e.getMessage();

        }

        return response;
    }

}
