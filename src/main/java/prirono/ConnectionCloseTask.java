/*
 * Runnable that ends one examination for the owner's exam set. It lowers the set's active count
 * and round counter, and stops the set with 0x9C41 when the round counter reaches zero.
 */
package prirono;

public class ConnectionCloseTask implements Runnable {
    final ProxyExamListener owner;

    ConnectionCloseTask(ProxyExamListener examiner) {
        owner = examiner;
    }

    public void run() {
        ProxyExaminer2.setActive(ProxyExamListener.getExamSet(owner), ProxyExaminer2.getActive(ProxyExamListener.getExamSet(owner)) - 1);
        int c = ProxyExaminer2.roundOf(ProxyExamListener.getExamSet(owner)) - 1;
        ProxyExaminer2.setRound(ProxyExamListener.getExamSet(owner), c);
        if (c == 0) ProxyExaminer2.callStopWith(ProxyExamListener.getExamSet(owner), 0x9C41);
        else if (!ProxyExaminer2.delayedAddressesOf(ProxyExamListener.getExamSet(owner)).isEmpty()) {
            owner.accept(ProxyExaminer2.delayedAddressesOf(ProxyExamListener.getExamSet(owner)).removeFirst());
            c = ProxyExaminer2.roundOf(ProxyExamListener.getExamSet(owner)) - 1;
            ProxyExaminer2.setRound(ProxyExamListener.getExamSet(owner), c);
            if (c == 0) ProxyExaminer2.callStopWith(ProxyExamListener.getExamSet(owner), 0x9C41);
        }
    }
}
