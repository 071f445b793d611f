/*
 * Checks the result of a pull session's current session when run and routes it to ready, retry or
 * failure on the owner; a stopped owner is left untouched.
 */
package prirono.playback;

public class StateCheckTask implements Runnable
{

	/*PKG*/final PullSession owner;

	StateCheckTask(final PullSession owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		if (this.owner.isStopped()) {
			return;
		}

		if (PullSession.sessionOf( this.owner).isSuccessful()) {
			// Finishing comes before the branch, so both the ready path and the retry path run on
			// a finished session.
			PullSession.finishSession(this.owner);

			if (this.owner.readyCallback != null
					&& PullSession.sessionOf( this.owner).isAuthorized()) {
				// Marked running before onReady is called with the session's auth id.
				PullSession.setRunning(this.owner, true);
				this.owner.readyCallback.onReady(PullSession.sessionOf( this.owner).getAuthId());
			}
			else {
				// Reached on success when there is no ready callback or the session is not
				// authorized.
				PullSession.retry(this.owner);
			}
		}
		else if (PullSession.sessionOf( this.owner).getResult() instanceof prirono.client.Problem) {
			// Normal problem
			PullSession.fail(this.owner,
					(prirono.client.Problem) PullSession.sessionOf( this.owner).getResult());
		}
		else {
			// Any other result is reported with an error code
			PullSession.failWithCode(this.owner, 40029,
					PullSession.sessionOf( this.owner).getResult());
		}
	}

}
