/*
 * When run, copies the context's current counter value into the throttle control as its total.
 */
package prirono;

public class ResultNotifier implements Runnable
{
    final Context source;private final ThrottleControl                              sink;
    ResultNotifier(Context pu,ThrottleControl u){source=pu;sink=u;}
    public void run(){sink.setTotal(source.counter.get());}
}
