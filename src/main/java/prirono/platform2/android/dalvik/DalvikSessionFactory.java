package prirono.platform2.android.dalvik;

import prirono.client.XmlSession;
import prirono.collections.util.MapCollection;

/**
 * Only "dalvik" gets a real session; any other type gets a session that fails at once.
 */
public class DalvikSessionFactory implements prirono.client.SessionFactory{
	final DalvikService owner;
	
	DalvikSessionFactory( DalvikService owner ){
		this.owner=owner;
	}
	
	@Override
	public XmlSession createSession(String type, MapCollection attrs) {
		// A null type throws here.
		if(type.equals("dalvik")){
			return new DalvikSession(owner,owner.component,owner.getListeners());
		}else{
			owner.getLogReceiver().log("dalviksc", "Client is trying to open unknown session type: "+type);
			return new UnknownSession(owner,owner.component);
		}
	}

}
