package billing.sms.core;

import unnamed.Dialog;

/**
 * Stand-in for the outside SMS-billing SDK: no message is sent and no payment is taken. Every
 * request is answered unpaid (-1) through Dialog.onEvent, unless a test's own call to
 * setAnswer changes the answer.
 */
public final class BreakController implements BreakListener {
	private static int answer = -1;
	private final Dialog dialog;

	public BreakController(Dialog dialog) {
		this.dialog = dialog;
	}

	/** For tests only: 1 answers paid, -1 unpaid. */
	public static void setAnswer(int status) {
		answer = status;
	}

	public void send() {
		dialog.onEvent(answer);
	}
}
