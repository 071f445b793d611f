package prirono;

/**
 * One timer of a stream socket, identified by its tag: when it fires, the socket's channel gets
 * the timeout for the tag. when holds the time it is due, or Long.MAX_VALUE when cancelled.
 */
final class Touch2 implements Runnable {

    final OctoStreamSocket owner;
    final int tag;
    long when = Long.MAX_VALUE;

    Touch2(OctoStreamSocket owner, int tag) {
        this.owner = owner;
        this.tag = tag;
    }

    public void run() {
        when = Long.MAX_VALUE;
        OctoStreamSocket.getScsi(owner).setTimeout(tag);
        OctoStreamSocket.refresh(owner);
    }

    @Override
    public String toString() {
        return "Timer " + tag + " of " + owner;
    }
}
