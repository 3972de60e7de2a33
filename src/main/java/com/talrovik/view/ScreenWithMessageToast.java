/*
 * Contract for screens that set up a message toast and show it from a Bundle of parameters.
 */
package com.talrovik.view;

import android.os.Bundle;

public interface ScreenWithMessageToast {

    void initMessageToast();

    void showToast(Bundle params);
}
