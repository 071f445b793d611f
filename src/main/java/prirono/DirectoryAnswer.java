/*
 * Timed operation that collects directory answers for a fixed list of keys, storing each as a
 * TimedNode in a map sized for twice the key count. Starting schedules a ResolveTask on the
 * query's component. Updates arrive through onUpdate, which reposts them as CounterUpdateTask on
 * this operation's component; those tasks use the static accessors to store answers, lower the
 * pending count and call checkComplete. When pending reaches zero while the operation is active,
 * the status becomes 30001 and the answers go to onAnswer in key order; shutdown schedules
 * NotifyListeners on the query's component.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;

public final class DirectoryAnswer extends TimedOperation implements ElementListener {
    public DirectoryAnswer(DirServerQuery dirQuery, SyncTSComponent component,
	    String[] keys)
	{
            super(component);
            this.keys = keys; elements =
	    new Element[keys.length];
            answers = new HashMap(keys.length*2);
            // Without an explicit query, one is derived from the component.
            query = dirQuery==null?DirServerQuery.forComponent(component):dirQuery;
	    }

    public final XmlNode getAnswer(String k) {
            // Reading before completion only triggers a soft assertion; the stored node, or null,
            // is still returned.
            if (!isShutdown() && getStatusCode()!=30001)
		Assert.checkSoft(false, "DirectoryAnswer.getValue("+k+") called before all answers are in");
            Object z = answers.get(k);
            return (z!=null)?((TimedNode)z).node:null;
    }

    protected void onAnswer(String prime, XmlNode answer)
	{complete(40001);}


    protected boolean handleFailure(String prime, int reason)
    {
            // Returns false only for reason 40105 arriving after completion; every other failure
            // returns true.
            if (reason==40105 && getStatusCode()==30001) return false;
            return true;
    }

    @Override
    protected void doStart() {
        // An empty key list completes at once, since no answer could ever lower pending.
        if (keys.length==0)
            {complete(40001); return;}

        query.component.scheduleFromAnyThread(new ResolveTask(this));
    }

    final void deliverAnswer(
            String primeKey, TimedNode node, int requestIndex) {
    	component.scheduleFromAnyThread(new CounterUpdateTask(this,
	    primeKey, node, requestIndex));
    }

    private void storeAnswer(String lookupkey, TimedNode node,
            boolean justLookup)
    {
            // A key that is present with a null value is still awaited, so its first answer lowers
            // pending; a second answer for the same key overwrites the first without counting
            // again.
            if (answers.get(lookupkey)==null)
            {
                if (answers.containsKey(lookupkey))
                    pending--;
                else if (!justLookup)
                    Assert.checkSoft(false, "OctodirLookup got unasked-for datum with key "+lookupkey);
            }

            answers.put(lookupkey, node);
    }

    // once every answer is in, hand them out in key order
    private final void checkComplete()
    {
            if (pending==0 && isActive())
            {
                status = 30001;

                for (int i=0;i<keys.length;i++)
                {
                    TimedNode node = (TimedNode)answers.get(keys[i]);
                    onAnswer(keys[i], node.node);
                    // Stops handing out answers as soon as a callback has shut the operation down.
                    if (isShutdown()) return;
                }

            }
    }

    @Override
    protected final void onShutdown()
    {
        // NotifyListeners is scheduled before the superclass shutdown runs, so listeners are
        // notified on the query's component instead of inline.
        query.component.scheduleFromAnyThread(new NotifyListeners(this));

        super.onShutdown();
    }

    static DirServerQuery getQuery(DirectoryAnswer answer) {
            return answer.query;
    }

    static void setPending(DirectoryAnswer answer, int pending) {
            answer.pending = pending;
    }

    static String[] getKeys(DirectoryAnswer answer) {
            return answer.keys;
    }

    static HashMap getAnswers(DirectoryAnswer answer) {
            return answer.answers;
    }

    static Element[] getElements(DirectoryAnswer answer) {
            return answer.elements;
    }

    static int getPending(DirectoryAnswer answer) {
            return answer.pending;
    }

    static void storeAnswerFor(DirectoryAnswer answer, String lookupkey,
            TimedNode node, boolean justLookup) {
            answer.storeAnswer(lookupkey, node, justLookup);
    }

    static void checkCompleteFor(DirectoryAnswer answer) {
            answer.checkComplete();
    }

    static boolean shutdownWith(DirectoryAnswer answer, int reason) {
            return answer.complete(reason);
    }

    private final DirServerQuery query;
            private final HashMap answers;
            private final String[] keys;
            private final Element[] elements;
            private int pending = 0;

    /**
     * A subscribed element has a new value, or its query failed; the answer is passed on.
     */
    public void onUpdate(String name, TimedNode node, int status) {
        deliverAnswer(name, node, status);
    }
}
