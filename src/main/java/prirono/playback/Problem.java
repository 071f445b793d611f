package prirono.playback;

/**
 * This object represent problem reported by system.
 */
public final class Problem
{

	/**
	 * Wrapped client problem. Every query except getMessage delegates to it.
	 */
	protected final prirono.client.Problem client;

	private final String message;

	/**
	 * The message may be empty, since SystemUtils.createProblem always passes "".
	 */
	protected Problem(prirono.client.Problem client, String message)
	{
		this.client = client;
		this.message = message;
	}

	/**
	 * Use this method to check if current problem has given problem ID.
	 * 
	 * @param problemID
	 * @return <code>true</code> if this problem consists given problem ID.
	 */
	public boolean hasProblemId(String problemID)
	{
		return this.client.hasItem(problemID);
	}

	/**
	 * Get number of arguments of the given problem ID.
	 * 
	 * @param problemID
	 *            used to get arguments.
	 * @return number of arguments.
	 */
	public int numArguments(String problemID)
	{
		// A null args array counts as zero arguments. Callers in this package call hasProblemId
		// before asking for counts.
		return this.client.findItem(problemID).args == null ? 0
				: this.client.findItem(problemID).args.length;
	}

	/**
	 * Use this method to get arguments, which may vary from problem to problem.
	 * <p>
	 * Number of arguments can be found with {@link #numArguments(String)}
	 * method.
	 * 
	 * @param problemID
	 *            ID of problem.
	 * @param index
	 *            of argument.
	 * @return Argument value.
	 */
	public String getArgument(String problemID, int index)
	{
		// null is the fallback handed to getArg for an index it cannot serve.
		return this.client.findItem(problemID).getArg(index, null);
	}

	/**
	 * Get array of all message ID's in this problem.
	 * 
	 * @return String array of problem ID strings.
	 */
	public String[] getMessageIdList()
	{
		return this.client.getMessages();
	}

	/**
	 * Use this method to check if current problem has the "normal" ID.
	 * 
	 * @return <code>true</code> if normal.
	 */
	public boolean isNormal()
	{
		return this.hasProblemId("normal");
	}

	@Override
	public String toString()
	{
		return this.client.toString();
	}

	public boolean isEmpty()
	{
		return this.client.hasNoItems();
	}

	/**
	 * @return error code for this problem.
	 */
	public int getErrorCode()
	{
		// errno of the wrapped client problem, returned unchanged.
		return this.client.errno;
	}

	/**
	 * @return message describing this problem.
	 */
	public String getMessage()
	{
		return message;
	}

}
