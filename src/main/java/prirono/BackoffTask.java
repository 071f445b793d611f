/*
 * While its query is in state 30104, raises the DirServerQuery's retry delay by half, capped at
 * 43200000, then restarts the query; 1000 becomes 1500.
 */
package prirono;

public class BackoffTask implements Runnable
{
	final DirServerQuery owner;

	BackoffTask(DirServerQuery c)
	{
		owner = c;
	}


	public void run()
	{
		if(DirServerQuery.getState(owner) != 30104)
		{
			return;
		}
		DirServerQuery.setRetryDelay(owner, DirServerQuery.getRetryDelay(owner) +
		               DirServerQuery.getRetryDelay(owner) / 2);
		if (DirServerQuery.getRetryDelay(owner) > 43200000)
		{
			DirServerQuery.setRetryDelay(owner, 43200000);
		}
		owner.startQuery();
	}
}
