/*
 * A request that can carry an error message. Completion just finishes it. When reporting, the
 * handler receives the id and message only after setError was called; otherwise nothing is
 * reported.
 */
package prirono;

public final class StatusedRequest extends RequestBase implements Tag3 {
    public boolean hasError = false;
    public String errorMessage = null;

    StatusedRequest(long id, CompoundName x, TimerScheduler timerScheduler, Object[] arr) {
        super(id, x, timerScheduler, arr);
    }

    public void setError(String errorMessage) {
        hasError = true;
        this.errorMessage = errorMessage;
    }

    public void onComplete(prirono.syncexec2.Signal event) {
        finish();
    }

    @Override
    void report(PacketHandler2 packetHandler) {
        if (hasError)
            packetHandler.handle(name, new DataReader(id, errorMessage));
    }
}
