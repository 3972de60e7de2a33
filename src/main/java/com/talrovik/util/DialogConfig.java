/*
 * Options for a dialog queued in DialogsStack: a listener run on dismissal and an optional screen
 * class the dialog is bound to. Setters return this so calls can be chained.
 */
package com.talrovik.util;

import android.content.DialogInterface.OnDismissListener;

import com.sydaro.app.MobbApp;

public class DialogConfig {

	private OnDismissListener dismissListener;
	private Class<?> parent;

	public DialogConfig DialogConfig() {
		return this;
	}
	
	public OnDismissListener getDismissListener() {
		return dismissListener;
	}

	public DialogConfig setDismissListener(OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
		return this;
	}

	public DialogConfig setAttachTo(Class<?> parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * With no bound screen any screen matches; otherwise the class names must be equal, and a null
	 * argument is replaced by the class of MobbApp's context.
	 */
	public boolean feetsScreen(Class<?> someClass) {
		if(parent == null) {
			return true;
		} else {
			if(someClass == null) {
				someClass = MobbApp.getContext().getClass();
			}
			return someClass.getName().equals(parent.getName());
		}
	}

}
