// Stand-in for the in-app billing helper's result (IabResult of Google's "TrivialDrive" IabHelper), used with the
// IabHelper stand-in: a response code and a message.
package com.billing;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Prints the raw response number, where TrivialDrive's IabResult prints the code's
        // description.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
