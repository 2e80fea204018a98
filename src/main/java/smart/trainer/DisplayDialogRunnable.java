/*
 * Calls displayDialog on the given activity when the UI thread runs it.
 */
package smart.trainer;

class DisplayDialogRunnable implements Runnable {
	final ActivityParent activity;

	DisplayDialogRunnable(ActivityParent activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.displayDialog();
	}
}
