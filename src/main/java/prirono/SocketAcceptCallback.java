package prirono;

public class SocketAcceptCallback implements Checkable, ResultListener {

    final ListenDelegator owner;

    SocketAcceptCallback(final ListenDelegator owner_) {
        this.owner = owner_;
    }

    /**
     * Tries to move the accepted socket to the owner.
     *
     * @param candidate The accepted socket.
     */
    public void onResult(final ErrorSink candidate) {
        // A socket that cannot be moved is only logged.
        if (!candidate.moveTo(this.owner.owner, this.owner)) {
            Log.log("Couldn't move freshly accepted socket " + candidate, 138, "socksys");
        }
    }

    /**
     * Always true.
     *
     * @return true
     */
    public boolean isEnabled() {
        return true;
    }
}
