package prirono;

import prirono.collections.util.HashMap;

/**
 * Runs on the query's component when a directory answer has shut down: each element the answer
 * used is detached from the answer's entry, so it stops updating it.
 */
public class NotifyListeners implements Runnable {

    final DirectoryAnswer answer;

    NotifyListeners(DirectoryAnswer answer) {
        this.answer = answer;
    }

    public void run() {
        final String[] keys = DirectoryAnswer.getKeys(answer);
        final Element[] elements = DirectoryAnswer.getElements(answer);
        final HashMap answers = DirectoryAnswer.getAnswers(answer);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null) {
                elements[i].unsubscribe(answer);
            }
        }
    }
}
