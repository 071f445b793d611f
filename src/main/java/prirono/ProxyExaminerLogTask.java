package prirono;

/*
    Logs the final status of the proxy examiner when debugging is enabled.
*/
public class ProxyExaminerLogTask implements Runnable {
	final ProxyExaminer examiner;
	ProxyExaminerLogTask(ProxyExaminer examiner) {
		this.examiner = examiner;
	}
	/**
	 * Does nothing outside debug mode. The status is read when the task runs.
	 */
	public void run() {
        	if(ProxyExaminer.isDebugMode())
			Log.log("ProxyExaminer3 has finished with status "+examiner.getStatus(), 15, "pe.PrEx3");
	} 
}
