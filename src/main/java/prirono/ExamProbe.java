package prirono;

import prirono.syncexec2.Completable;

/**
 * One connectivity probe of a TcpExamOperation: it runs as a child of the examination, tells its
 * outcome as a ConnectProbe and runs the completion handler once it is over.
 */
public interface ExamProbe extends ConnectProbe, Completable {

    /**
     * Sets what runs once the probe is over.
     */
    void setCompletionHandler(Runnable handler);
}
