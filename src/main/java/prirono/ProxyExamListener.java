/*
 * Receives addresses for a ProxyExaminer2 exam set and starts one TcpExamOperation for each
 * address the set does not already contain. Calls after the set is closed and known addresses are
 * ignored, and the set's round must already be nonzero. Each new address increments both the round
 * and the failure counters, is added to the set's active list and attached to the set, and gets a
 * ConnectionCloseTask added before it starts.
 */
package prirono;

public class ProxyExamListener implements Callback {
	
	final ProxyExaminer2 examSet;
	
	ProxyExamListener(ProxyExaminer2 examSet) {
		this.examSet = examSet;
	}
	
	public void accept(Object obj) {
		
		if(this.examSet.isClosed()) return;
		
		if(ProxyExaminer2.roundOf(this.examSet) == 0) Assert.verify(false, "prirono.proxy3.examclient.TcpExamSet.java(TcpExamSet.java:58)");
		
		HostPort2 ipp = (HostPort2) obj;
		
		if(ProxyExaminer2.containsAddress(this.examSet, ipp)){
			return;
		}
		
		ProxyExaminer2.setRound(this.examSet, ProxyExaminer2.roundOf(this.examSet) + 1);
		
		ProxyExaminer2.setFailures(this.examSet, ProxyExaminer2.getFailures(this.examSet) + 1);
		
		if(ProxyExaminer.isDebugMode()) Log.log("Added "+ProxyExaminer2.ownerOf(this.examSet).getName() + " proxy with ipp "+ipp, 15, "pe.TcpExS");
		
		// The exam type is 1 when the owner is named http and 2 for any other name.
		final TcpExamOperation er = new TcpExamOperation(this.examSet.component, "http".equals(ProxyExaminer2.ownerOf(this.examSet).getName())?1:2, ProxyExaminer2.addressOf(this.examSet), ipp, ProxyExaminer2.schedulerOf(this.examSet));
		ProxyExaminer2.getActiveList(this.examSet).add(er);
		ProxyExaminer2.attachExam(this.examSet, er);
		
		// The close task is added before start, so it is in place however quickly the exam
		// finishes.
		er.addRunnable(new ConnectionCloseTask(this));
		er.start();
	}
	
	static ProxyExaminer2 getExamSet(ProxyExamListener listener) {
		return listener.examSet;
	}
	
}
