/*
 * A component task with no work of its own whose completion and finish hooks decide whether the
 * owner's state is flushed or its queue drained.
 */
package prirono;

public final class ThresholdState extends ComponentTask2 {

  final PipeComponent owner;

  ThresholdState(PipeComponent owner) {
    super(owner, PipeComponent.getState(owner));
    this.owner = owner;
  }

  @Override
  void runTask() {
  }

  @Override
  void onComplete() {
    // Flushed once written plus the meter count reaches 5, for example 3 written and 2 metered.
    PipeComponent.getState(owner).flushed = PipeComponent.getState(owner).written +
        PipeComponent.getState(owner).meter.count() >= 5;
    if (PipeComponent.getState(owner).flushed)
      PipeComponent.getState(owner).state.flush();
  }

  @Override
  void onFinish() {
    if (!PipeComponent.getState(owner).flushed)
      owner.drainQueue();
  }

}
