/*
 * Keeps a repeating warning in step with need: the warning is wanted while the client's counter is
 * positive and the IP country database is not loaded. Each run compares that need with whether a
 * warning exists, and closes the warning or schedules a new repeating one only when the two
 * differ, so runs in an unchanged state do nothing.
 */
package prirono;

public class IpDatabaseWarning implements Runnable {
	TimerScheduler warning;

    IpDatabaseWarning(ClientSession client) {this.owner = client;
    warning = null;}
    @Override
    public void run() {
    boolean isWanted = ClientSession.counterOf(owner).getValue()>0 &&
        !IpCountryDatabase.isLoaded();
    if (isWanted != (warning != null)) {
		if (warning!=null) {warning.close(); warning=null;}
		else {
			warning = (ClientSession.backgroundComponentOf(owner).getContextServiceLazy()).getState();
			warning.scheduleRepeating((ClientSession.backgroundComponentOf(owner).getFactory()).withType("warning").withType("ipdatabaseneeded"), 0, 1);
		}
	}
    }
    final ClientSession owner;
}
