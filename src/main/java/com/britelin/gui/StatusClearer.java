package com.britelin.gui;

/**
 * Thread that clears the status text once it has stayed unchanged
 * for a period of time.
 */
class StatusClearer extends Thread {

	private final QueryPanel owner;

	StatusClearer(QueryPanel owner) {
		this.owner = owner;
	}

	public void run() {
		String curStatus = null;
		// Waits until the panel is shown, since the loop below ends as soon as it is hidden.
		while (!owner.isVisible()) {
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}
		}
		while (owner.isVisible()) {
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {
				// An interrupt ends the thread.
				break;
			}
			String newStatus = owner.infoLabel.getText();
			// A reference comparison. The status clears after the same text has stayed 10 to 20
			// seconds.
			if (curStatus == newStatus) {
				owner.clearStatus();
				curStatus = null;
			} else curStatus = newStatus;
		}
	}
}
