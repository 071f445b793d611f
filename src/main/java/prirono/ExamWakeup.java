package prirono;

/**
 * Listener on the exam operations of a SessionController: whenever one of them reports, the
 * controller ends with success once all results it waits for are there.
 */
public final class ExamWakeup implements Runnable {

    final SessionController controller;

    ExamWakeup(SessionController controller) {
        this.controller = controller;
    }

    public void run() {
        if (!controller.isActive()) {
            return;
        }
        if (SessionController.allReady(controller)) {
            Log.log("Proxy examination of " + controller.address + " has all results", 15, "pe.PrExam");
            SessionController.checkLimit(controller, 40001);
        }
    }
}
