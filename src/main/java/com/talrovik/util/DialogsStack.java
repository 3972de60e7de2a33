/*
 * Shows queued dialogs one at a time. showDialog appends to a shared static queue. showNextDialog
 * runs on each enqueue, dismissal and screen change. It drops dialogs whose owner activity is
 * finishing and shows the first one whose config fits the current screen.
 */
package com.talrovik.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DialogsStack {
	
	private static Queue<StackedDialog> dialogQueue = new LinkedBlockingQueue<StackedDialog>();
	/**
	 * Non-null while a dialog from this queue is on screen; as long as it is set, no other queued
	 * dialog is shown.
	 */
	private static Dialog current;
	private static Class<?> currentScreen;
			
	public static void showDialog(final Dialog dialog, final DialogConfig config) {
		StackedDialog stackedDialog = new StackedDialog(dialog, config);
		dialogQueue.add(stackedDialog);
		showNextDialog();
	}
	
	public static void showNextDialog() {
		if (current == null) {
			StackedDialog next = null;
			// LinkedBlockingQueue iterators are weakly consistent, so removing entries inside this
			// loop does not throw ConcurrentModificationException.
			for (StackedDialog queued : dialogQueue) {
				Activity owner = queued.getDialog().getOwnerActivity();
				if (owner != null && owner.isFinishing()) {
					dialogQueue.remove(queued); // its screen was closed
				} else if (next == null && queued.getConfig().feetsScreen(currentScreen)) {
					next = queued; // the others wait for their screens
				}
			}
			final StackedDialog stackedDialog = next;
			if (stackedDialog != null && dialogQueue.remove(stackedDialog)) {
				Dialog dialog = stackedDialog.getDialog();
				// Replaces any dismiss listener already set on the dialog; the config's listener
				// is called in its place.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
					@Override
					public void onDismiss(DialogInterface dialog) {
						current = null;
						if(stackedDialog.getConfig().getDismissListener() != null) {
							stackedDialog.getConfig().getDismissListener().onDismiss(dialog);
						}
						showNextDialog();
					} 
				});
				current = dialog;
				dialog.show();
			}
		}
	}

	public static void setCurrentScreen(Class<?> currentScreen) {
		DialogsStack.currentScreen = currentScreen;
		showNextDialog();
	}
	
}
