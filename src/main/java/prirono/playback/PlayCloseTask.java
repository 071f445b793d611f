/*
 * Close callback for one play session. If that session is still the player's current one, it logs,
 * moves the player's status from playing back to ready and reports the close reason. Closes of
 * sessions that were replaced are only logged.
 */
package prirono.playback;

import prirono.Log;
import prirono.client.Problem;

public class PlayCloseTask implements Runnable {
    final PullStreamPlayer owner;
    private final PlaySession playSession;

    PlayCloseTask(PullStreamPlayer pullPlayer, PlaySession session) {
        owner = pullPlayer;
        playSession = session;
    }

    public void run() {
        Problem reason = Problem.fromComponentDefault(playSession);

        // Reference comparison. A session replaced by startPlaySession or openSession no longer
        // matches, so its problem is kept from the user.
        if (playSession == PullStreamPlayer.playSessionOf(owner)) {
            Log.log("Play session closed down (without pull session closed). Problem was " + reason, 15, "stmpl");
            PullStreamPlayer.playerOf(owner).setStatusAndNotify(StreamPlayer.STATUS_PLAYING, StreamSuperClass.STATUS_READY);
            owner.reportProblem(reason);
        } else {
            Log.log("Non-active play session closed down (we hold back problem from user). Problem was " + reason, 15, "stmpl");
        }
    }
}
