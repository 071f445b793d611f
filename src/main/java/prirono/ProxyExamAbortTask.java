package prirono;

/**
 * A simple task which aborts the proxy examination.
 */
public class ProxyExamAbortTask implements Runnable {

	/**
	 * The proxy controller we abort on.
	 */
	final SessionController controller;

	/**
	 * Creates an abort task referencing the stated controller.
	 * @param controller the controller we examine proxies for
	 */
	ProxyExamAbortTask(final SessionController controller) {
		this.controller = controller;
	}

	public void run() {

		// Nothing to do if the controller is no longer active
		if (!this.controller.isActive()) {
			return;
		}
		Log
				.log(
						"We abort the proxy examination because an acceptable level was reached xxx ms ago.",
						15, "pe.PrExam");
		// 40001 is passed on to checkLimit as it stands.
		SessionController.checkLimit(this.controller, 40001);
	}
}
