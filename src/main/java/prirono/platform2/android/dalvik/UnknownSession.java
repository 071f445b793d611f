package prirono.platform2.android.dalvik;

import prirono.client.AbstractXmlSession;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

/**
 * Fails with 40104 as soon as it is built and ignores all input.
 */
public final class UnknownSession extends AbstractXmlSession{
	final DalvikService owner;

	public UnknownSession( DalvikService owner, SyncTSComponent comp){
		super(comp);
		this.owner = owner;
		finish(Reasons.reasonFor(40104));
	}

	@Override
	protected void processNode(XmlNode xml) throws ContextException {}
}
