/*
 * Exception that keeps its detail text apart from an optional context, usually the name of a
 * Described object or an XmlResolver node, and joins them when the message is read. getMessage and
 * toString both put the context first, and toString shows the cause instead of the detail once a
 * cause is set. withContext replaces the context, while withContextIfAbsent only fills it when
 * none is set. The cause lives in its own field, so getCause and initCause do not use Throwable's
 * own cause storage.
 */
package prirono.util;

import prirono.util.xml.XmlResolver;

/**
 * An exception whose message may be prefixed with a context.
**/
public class ContextException extends Exception  {
    public ContextException(String _message) {
        super(_message);
        m_detail = _message;
        m_message = null;
    }
    public ContextException(String _context, String _detail) {
        super(_detail);
        m_message = _context;
        m_detail = _detail;
    }
    public ContextException(Described _described, String _detail) {
        this(_described != null ? _described.getName() : null, _detail );
    }

    public ContextException(XmlResolver _context, String _contextNode, String _detail) {
        this(_context.getNode(_contextNode),_detail);
    }

    public final ContextException withContext(Described _described) { 
        if (_described !=null) m_message = _described.getName();
        return this; 
    }

    public final ContextException withContextIfAbsent(Described _described) { 
        if (m_message ==null && _described !=null) m_message = _described.getName();
        return this; 
    }

    public final @Override String getMessage() {
        return contextPrefix() + m_detail;
    }
    public final @Override String toString() {
        return contextPrefix() + (m_cause !=null ? m_cause.toString() : m_detail);
    }
    private String contextPrefix() {
        if (m_message ==null) return "";
        // A context of over 100 characters gets a line break after the colon instead of a space.
        return m_message.length() <=100 ? m_message + ": " : m_message + ":\n";
        
    }
    public final @Override Throwable getCause() {
        return m_cause; 
    }

    public final @Override Throwable initCause(Throwable _t) {
        m_cause = _t;
        return this;
    }

    private String m_message;
    private final String m_detail;
    private Throwable m_cause = null;
}
