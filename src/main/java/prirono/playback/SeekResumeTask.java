/*
 * Resume task handed to the pull session; running it sets the player's status to ready.
 */
package prirono.playback;

public class SeekResumeTask implements Runnable {
    final PullStreamPlayer owner;

    SeekResumeTask(PullStreamPlayer pullPlayer) {
        owner = pullPlayer;
    }

    public void run() {
        PullStreamPlayer.playerOf(owner).setStatus(StreamSuperClass.STATUS_READY);
    }
}
