package prirono;

/**
 * One step of the work of a PipeComponent, run on the pipe's component under the lock of the
 * pipe's state: prepare and execute run under the lock, finish after it is released.
 */
public abstract class PipeStep extends ComponentTask2 {

    /**
     * @param pipe the pipe the step works for
     * @param lock the state of the pipe, whose monitor guards the work
     */
    PipeStep(PipeComponent pipe, Object lock) {
        super(pipe, lock);
    }

    abstract void prepare();

    abstract void execute();

    abstract void finish();

    final void runTask() {
        prepare();
    }

    final void onComplete() {
        execute();
    }

    final void onFinish() {
        finish();
    }
}
