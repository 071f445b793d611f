/*
 * Checks a UDP timeserver connection: an inactive one is hung up, a successful request moves on to
 * connect, and a failed one is logged and attached to the connection under the name connect.
 */
package prirono;

public class UdpConnectCheckTask
  implements Runnable   {

  final UdpSocket connection;

  UdpConnectCheckTask(UdpSocket connection)  {
    this.connection = connection;
  }

  public void run()   {
    if (!connection.isActive())     {
      UdpSocket.hangUp(connection);
    } else {
      if (UdpSocket.getRequest(connection).isSuccessful())
        UdpSocket.runConnect(connection);
      else       {
        Log.log("UDP connection to timeserver "+
          UdpSocket.getAddress(connection)+
                    " failed: "+UdpSocket.getRequest(connection).describeStatus(),
                12, "TimeGetter");
        UdpSocket.tryAttachNamed(connection, UdpSocket.getRequest(connection),
                                         "connect");
      }
    }
  }
}
