package prirono;

import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNode;

/**
 * Looks keys up in the directory server as an operation: it succeeds once a DirectoryAnswer for
 * the keys has its answers, which getNode then gives by key.
 */
public final class DirServerLookup extends TimedOperation implements DirServerInfo {

    private final DirectoryAnswer answer;

    DirServerLookup(DirServerQuery query, AbstractSettings context, String[] keys) {
        super(context.getBackgroundComponent());
        this.answer = new DirectoryAnswer(query, context.getBackgroundComponent(), keys);
    }

    @Override
    protected void doStart() {
        // A failed answer ends this lookup with the answer's state.
        startOperationWith(this.answer, getShutdownRunnable());
    }

    public XmlNode getNode(String key) {
        return this.answer.getAnswer(key);
    }

    @Override
    public String toString() {
        return "dirserver lookup by " + this.answer;
    }
}
