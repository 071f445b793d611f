package prirono.platform2.android.dalvik;

import prirono.client.AbstractXmlSession;
import prirono.client.ProtocolConstants;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.Listener;
import prirono.util.xml.XmlNode;

/**
 * Handles XML commands from the native client and pushes network status updates to it.
 */
public final class DalvikSession extends AbstractXmlSession implements NetworkEventListener, ProtocolConstants{
	final DalvikService owner;

	public DalvikSession( DalvikService owner, SyncTSComponent comp, Listener ll ){
		super(comp);
		this.owner = owner;
		ll.add( new SessionListener(this) );
	}

	@Override
	protected void processNode(XmlNode xml) throws ContextException{
		String type = xml.resolveEntityOrDefault("cmd", "");

		// "open" carries the OSA port and whether network events should be sent.
		if("open".equals(type)){ //OPEN DALVIKS CONNECTION
			try{
				// A missing or bad attribute throws ContextException and the message is dropped.
				int port = AttributeParser.requireInt(xml, "osaport");		//This is the port the OSA is bound to

				//Store the port information
				owner.getPortListener().handle(port);
			
				//get status network events
				owner.setStarted( AttributeParser.getBooleanAttribute(xml, "sendnwevents", false) );
			}catch(ContextException e){
				owner.getLogReceiver().log("dalviksc", "Error parsing open msg: "+xml);
				return;
			}

			//Network events were requested
			if(owner.hasStarted()){
				owner.getStatusService().addListener(DalvikSession.this);
				send(buildStatusNode(owner.getStatusService().getNetworkStatus()));
			}		
		}else{
			owner.getLogReceiver().log("dalviksc", "Received unknown cmd: "+type);
		}

	}

	@Override
	public void newStatus( final NetworkStatus status ){
		//check if session has been stopped
		if(!isShutdown()){
			component.scheduleFromAnyThread(new StatusSender( this, status ));
		}	
	}

	protected XmlNode buildStatusNode( final NetworkStatus status ) {
		final XmlNode xml = new XmlNode("e");
		xml.setAttribute("cmd", "nwstatus");
		xml.setAttribute("state", status.state);
		xml.setAttribute("detailedstate", status.detailedstate);
		xml.setAttribute("type", status.type);
		xml.setAttribute("subtype", status.subtype);
		return xml;
	}
}
