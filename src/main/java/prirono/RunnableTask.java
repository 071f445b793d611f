package prirono;

/**
 * Refreshes the handler's counter set using its prefix table.
 */
public class RunnableTask implements Runnable
{

    final CounterHandler outer;

    RunnableTask(final CounterHandler outer)
    {
        this.outer = outer;
    }

    public void run()
    {
        CounterHandler.getCounterSet(outer).update(outer, CounterHandler.getPrefixTable(outer));
    }

}
