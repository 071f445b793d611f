/*
 * Drains the owning read operation's source when cancel is called. Each read lowers the remaining
 * minimum and maximum byte counts and notifies the owner. The operation is shut down with one code
 * on a negative read count, and with another once the minimum is met.
 */
package prirono.syncexec2;

import prirono.Cancellable;

/**
 * Reads from the owner's source until no more data is available or the
 * required amount has been read.
 */
public class CounterDrainer implements Cancellable {
    final ReadOperation owner;

    CounterDrainer(ReadOperation task) { owner = task; }

    public void cancel() {
        while (true) {
            final int count = ReadOperation.sourceOf(owner)
                .read(ReadOperation.bufferOf(owner), ReadOperation.maxBytesOf(owner));
            if (count < 0) {
                ReadOperation.shutdownOf(owner, 40103);
                return;
            }
            if (count == 0) break;

            // Both limits drop by the bytes just read, so the next read asks for at most what is
            // still allowed.
            ReadOperation.setMinBytes(owner, ReadOperation.minBytesOf(owner) - count);
            ReadOperation.setMaxBytes(owner, ReadOperation.maxBytesOf(owner) - count);
            owner.onRead();
            if (ReadOperation.minBytesOf(owner) <= 0) {
                ReadOperation.shutdownOf(owner, 40001);
                return;
            }
            if (owner.isShutdown()) return;
        }
        if (ReadOperation.minBytesOf(owner) <= 0) ReadOperation.shutdownOf(owner, 40001);
    }
}
