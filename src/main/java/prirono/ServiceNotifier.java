/*
 * When run, decrements the owner's tracker and the counter at index for the stored name, then
 * starts a new examination, so both counts have dropped before the examination reads them.
 */
package prirono;

public class ServiceNotifier implements Runnable {

	final ProxyExaminationScheduler owner;
	private final String name;
	private final int index;

	ServiceNotifier(ProxyExaminationScheduler owner, final String name, final int index)
	{
		this.owner = owner;
		this.name = name;
		this.index = index;
	}

	public void run()
	{
		ProxyExaminationScheduler.getTracker(owner).decrement(this.name);
		ProxyExaminationScheduler.getCounters(owner)[index].decrement(this.name);
		ProxyExaminationScheduler.runExamination(owner);
	}
}
