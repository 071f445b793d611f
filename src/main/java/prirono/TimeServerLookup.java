package prirono;

import prirono.util.xml.XmlNode;

/**
 * Fetches the timeserver addresses from the dirserver and hands them to the
 * owner, or reports to the owner that no usable addresses were found.
 */
public class TimeServerLookup implements Runnable {
  
  final TimeServerGetter owner; // The getter to notify when we are done
  private final DirServerInfo dirserver; // The dirserver to grab the list off

  TimeServerLookup(TimeServerGetter parent, DirServerInfo myDirserver) {
    this.owner = parent;
    this.dirserver = myDirserver;
  }
  
  @Override
  public void run() {
    // Both failure paths leave this block and report code 40021. Success returns before that.
    pep: {  
      XmlNode lorml = this.dirserver.getNode("timeservers");
      if (lorml==null) {
        Log.log( "Dirserver provides no timeserver addresses", ("Cannot locate timeserver"), 12, "TimeGetter" );
        break pep;
      }

      // Parse the list of addresses
      AddressSet myServerList = AddressListParser.parseAddresses( lorml, 138 );

      if (myServerList.isNone()) {
        Log.logFlagged( "Dirserver gave no good timeservers addresses", ("Cannot locate timeserver"), 5, "TimeGetter" );
        break pep;
      }

      TimeServerGetter.selectServersOf(this.owner, myServerList);
      return;
    }
    
    TimeServerGetter.isCodeAllowed(this.owner, 40021);
  }
}
