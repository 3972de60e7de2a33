/*
 * Holds a Dialog together with its DialogConfig; the dialog is fixed at construction, while
 * setConfig can later replace the config.
 */
package com.talrovik.util;

import android.app.Dialog;

public class StackedDialog {
	private Dialog dialog;
	private DialogConfig config;

	public StackedDialog(Dialog dialog, DialogConfig config) {
		this.dialog = dialog;
		this.config = config;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public DialogConfig getConfig() {
		return config;
	}

	public void setConfig(DialogConfig config) {
		this.config = config;
	}
}
