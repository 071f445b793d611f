package prirono;

/**
 * A callback that restarts the writing of its subconnection when a buffer is requested; it never supplies a buffer itself.
 */
public final class ResetCallback implements BufferSource {

    final IntercomSubconnection owner;

    /**
     * Cleared whenever a buffer is requested.
     */
    boolean active;

    public ResetCallback(final IntercomSubconnection owner_) {
        this.owner = owner_;
    }

    /**
     * Requesting a buffer clears the active flag and restarts writing; null is always returned.
     */
    @Override
    public prirono.util.OctoBuffer buffer() {
        this.active = false;

        IntercomSubconnection.restartWriting(this.owner);
        return null;
    }
}
