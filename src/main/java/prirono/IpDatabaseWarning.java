package prirono;

public class IpDatabaseWarning implements Runnable {
	TimerScheduler warning;

    IpDatabaseWarning(ClientSession client) {this.owner = client;
    warning = null;}
    @Override
    public void run() {
    // The warning is wanted while the counter is positive and the IP country database is not
    // loaded.
    boolean isWanted = owner.peekCounter().count()>0 &&
        !IpCountryDatabase.isLoaded();
    // This acts only on a change: it opens the repeating timer when it is wanted and absent, and
    // closes it when it is no longer wanted.
    if (isWanted != (warning != null)) {
		if (warning!=null) {warning.close(); warning=null;}
		else {
			warning = (owner.peekComponent().getContextServiceLazy()).getTimer();
			warning.scheduleRepeating((owner.peekComponent().getFactory()).subScope("warning").subScope("ipdatabaseneeded"), 0, 1);
		}
	}
    }
    final ClientSession owner;
}
