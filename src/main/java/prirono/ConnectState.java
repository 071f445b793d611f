/*
 * A pipe step that records the pipe's target in the shared pipe state and, when the pipe has no
 * connection, marks that state inactive and fires its signal. finish must follow execute, since it
 * dispatches the next step that execute saw, or else ticks the pipe.
 */
package prirono;

public final class ConnectState extends PipeStep {
    boolean hasNext;
    final PipeComponent pipe;

    ConnectState(PipeComponent p) {
        super(p, PipeComponent.getState(p));
        this.pipe = p;
    }

    @Override
    void prepare() {
        // Do nothing
    }

    @Override
    void execute() {
        PipeComponent.getState(pipe).targets.add(pipe.getTarget());
        hasNext = PipeComponent.getState(pipe).next != null;
        if (pipe.connection == null) {
            PipeComponent.getState(pipe).active = false;
            PipeComponent.getState(pipe).signal.fire();
        }
    }

    @Override
    void finish() {
        if (hasNext)
            PipeComponent.dispatch(pipe, PipeComponent.getState(pipe).next);
        else
            pipe.onTick();
    }
}
