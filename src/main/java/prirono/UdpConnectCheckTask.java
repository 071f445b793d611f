package prirono;

public class UdpConnectCheckTask
  implements Runnable   {

  final UdpSocket connection;

  UdpConnectCheckTask(UdpSocket connection)  {
    this.connection = connection;
  }

  public void run()   {
    if (!connection.isActive())     {
      // When the connection is no longer active, the hangup task is attached to the send task.
      connection.sendTask.attach(connection.hangupTask);
    } else {
      if (connection.sendTask.succeeded())
        connection.reply();
      else       {
        Log.log((Object) ("UDP connection to timeserver "+
          connection.server+
                    " failed: "+connection.sendTask.getError()),
                12, "TimeGetter");
        // A failed send is attached under the name "connect", so its error goes to the connection.
        connection.tryAttachNamed(connection.sendTask,
                                         "connect");
      }
    }
  }
}
