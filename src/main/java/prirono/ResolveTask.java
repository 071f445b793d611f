/*
 * Runnable that starts lookups for every key of a DirectoryAnswer, but only while its query is
 * running. Each key for which putWeak returns null gets a resolver and counts as pending. Each
 * resolver is then subscribed, and any answer it returns at once is stored. With nothing pending,
 * a LogFlushTask is posted; otherwise the query proceeds.
 */
package prirono;

public class ResolveTask implements Runnable {
    final DirectoryAnswer outer;

    ResolveTask(DirectoryAnswer lookup) {
        outer = lookup;
    }

    public void run() {
        if (!DirectoryAnswer.getQuery(outer).isRunning()) return;
        // The pending count is rebuilt from zero on each run.
        DirectoryAnswer.setPending(outer, 0);
        for (int i = 0; i < DirectoryAnswer.getKeys(outer).length; i++) {
            final CachedElement resolver;
            if (DirectoryAnswer.getAnswers(outer).putWeak(DirectoryAnswer.getKeys(outer)[i], null) == null) {
                resolver = DirectoryAnswer.getQuery(outer).resolverFor(DirectoryAnswer.getKeys(outer)[i]);
                DirectoryAnswer.getElements(outer)[i] = resolver;
                DirectoryAnswer.setPending(outer, DirectoryAnswer.getPending(outer) + 1);
            }
        }

        for (int i = 0; i < DirectoryAnswer.getKeys(outer).length; i++) {
            if (DirectoryAnswer.getElements(outer)[i] != null) {
                final TimedNode node = DirectoryAnswer.getElements(outer)[i].subscribe(outer);
                if (node != null) DirectoryAnswer.storeAnswerFor(outer, DirectoryAnswer.getKeys(outer)[i], node, false);
            }
        }

        if (DirectoryAnswer.getPending(outer) == 0) outer.component.post(new LogFlushTask(this));
        else
            DirectoryAnswer.getQuery(outer).proceed();
    }

    static DirectoryAnswer getOuter(ResolveTask task) {
        return task.outer;
    }
}
