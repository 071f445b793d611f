package prirono;

/**
 * Takes the handler, with its prefix table, off its counter set again; it runs after the values
 * the counter set handed over when the handler was added.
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
        CounterHandler.getCounterSet(outer).removeCollector(outer, CounterHandler.getPrefixTable(outer));
    }

}
