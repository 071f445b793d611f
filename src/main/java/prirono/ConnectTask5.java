/*
 * Starts one connection attempt for a ConnectionClient. It arms a connect timeout for the client's
 * target, creates a socket, records the socket and its stream task on the client, then starts the
 * task with a 60000 timeout.
 */
package prirono;

import prirono.syncexec2.StreamTask;

public class ConnectTask5 implements Runnable {

  final ConnectionClient client;

  ConnectTask5(ConnectionClient iClient) {
    client = iClient;
  }

  public void run() {
    client.getComponent().schedule(5000L, ConnectTimeouts.forTarget(ConnectionClient.getTarget(client)));
    StreamSocket c = client.socketFactory.create();
    ConnectionClient.setSocket(client, c);
    StreamTask task = new StreamTask(c, false, false, true);
    // The completion handler is attached before start and gets this runnable, the task and the
    // socket.
    task.whenDone(new ConnectCompletion(this, task, c));
    ConnectionClient.setTask(client, task);
    task.start();
    task.setTimeout(60000);
  }

  static ConnectionClient getClient(ConnectTask5 task) {
    return task.client;
  }

}
