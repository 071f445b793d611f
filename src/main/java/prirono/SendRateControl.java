package prirono;

/**
 * Tracks the rate level received from the peer and the level to report back
 * to it.
 *
 */
public final class SendRateControl
{
	// Last received rate value
	private byte lastRate = -1;
	// Level last reported and level to report next
	private byte reportedLevel = -1, currentLevel = -1;

	public void setRate(byte bw)
	{
		// Repeated values and -1 add no sample. The byte is read unsigned and scaled by 50, so 4
		// becomes 200.
		if (bw != lastRate && bw != -1)
		{
			rateControl.addSample(prirono.util.MathUtil.toUnsigned(bw) * 50);
		}
		lastRate = bw;
	}

	private RttEstimator	rateControl;

	public void setLevel(int waitingTime)
	{
		rateControl.addSample(waitingTime);
		// Level is waitingTime/50 rounded up, capped at 253. Example: 120 gives 3. If it equals
		// the last reported level it is bumped by one, so consecutive reports differ; the highest
		// is 254.
		currentLevel = (byte)Math.min(253, prirono.util.MathUtil.ceilDiv(waitingTime, 50));
		if (currentLevel == reportedLevel)
			currentLevel++;
	}

	public byte reportLevel()
	{
		reportedLevel = this.currentLevel;
		return reportedLevel;
	}

	public int getValue()
	{
		return rateControl.getTimeout();
	}

	public void reset()
	{
		rateControl.backoff();
	}

	public SendRateControl(Settings settings, ConnectionSettings localSettings)
	{
		rateControl = new RttEstimator(settings, localSettings);
	}
}
