package prirono;

/**
 * Passes the examiner's result, cast to a shutdown target, back to that examiner.
 */
public class DispatchTask4 implements Runnable {
	final ExaminerHolder owner;

	DispatchTask4(ExaminerHolder holder) {
		this.owner = holder;
	}

	public void run() {
		ProxyExaminer.handleResult(ExaminerHolder.getExaminer(this.owner), (prirono.syncexec2.ShutdownTarget) ProxyExaminer.getResult(ExaminerHolder.getExaminer(this.owner)));
	}
}
