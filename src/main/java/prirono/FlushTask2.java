package prirono;

/**
 * The resume task of a ShapedStream: once the used credit has drained, the stream stops waiting
 * and its writer is registered with the wrapped channel again.
 */
public class FlushTask2 implements Runnable {

    final ShapedStream owner;

    FlushTask2(ShapedStream owner) {
        this.owner = owner;
    }

    public void run() {
        ShapedStream.resumeFor(this.owner);
    }
}
