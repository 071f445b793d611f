/*
 * The play session's onStart hook; running it sets the player's status to play-initializing.
 */
package prirono.playback;

public class SeekStartTask implements Runnable {
    final PullStreamPlayer owner;

    SeekStartTask(PullStreamPlayer pullPlayer) {
        owner = pullPlayer;
    }

    public void run() {
        PullStreamPlayer.playerOf(owner).setStatus(StreamPlayer.STATUS_PLAY_INITIALIZING);
    }
}
