package prirono;

/**
 * Queued by a SessionController once all its exam operations are started: results that came in
 * while they were being started may already be complete, and then the controller ends with
 * success at once.
 */
public final class ExamCompletion implements Runnable {

    final SessionController controller;

    ExamCompletion(SessionController controller) {
        this.controller = controller;
    }

    public void run() {
        if (!controller.isActive()) {
            return;
        }
        if (SessionController.allReady(controller)) {
            SessionController.checkLimit(controller, 40001);
        }
    }
}
