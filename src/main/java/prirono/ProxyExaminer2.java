/*
 * Collects proxy rules for a host source and decides, for each proxy address, whether to examine
 * it now, skip it or set it aside. doStart registers a callback and a listener with the owner.
 * examine returns false to let an address proceed, and true when the rules block it or when
 * delayed has reached 3, in which case the address is queued and round is raised. Static accessors
 * expose the private state and operations to other package code. Started exams are attached as
 * children and counted in active.
 */
package prirono;

import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.Outcome;
import prirono.syncexec2.TimedOperation;
import prirono.util.xml.XmlNodeBase;

/**
 * Examines the proxies of a host source, skipping or delaying addresses according to
 * the rules collected so far.
 */
public final class ProxyExaminer2 extends TimedOperation implements AddressSource 
{

    /**
     * Rules in insertion order; getServers and getConfig read them in that order.
     */
    private final InsertionOrderSet ruleSet = new InsertionOrderSet();

    private final HostSource owner;
    private final Address address;
    /**
     * Starts at 1 and is raised once for each address queued in delayedAddresses.
     */
    private int round = 1;
    /**
     * While below 3, examine lets addresses without a blocking rule proceed.
     */
    private int delayed;
    final private ScheduleableRunnable scheduler;

    private final InsertionOrderSet delayedAddresses = new InsertionOrderSet();

    private final Callback callback= new ExaminerCallback(this);

    /**
     * Create a new proxy examiner for the given host source.
     */
    ProxyExaminer2(HostSource owner, Address address, ScheduleableRunnable scheduler)
    {
        super(owner.getComponent());
        this.owner = owner;
        this.address = address;
        this.scheduler = scheduler;
    }

    /**
     * Registers with the host source.
     */
    @Override protected void doStart()
    {
        owner.addCallback(this.callback);
        owner.addListener(new ExaminerListener(this));
    }

    /**
     * The blocking check comes first, so a blocked address is skipped and not queued, whatever
     * delayed holds.
     */
    private boolean examine(HostPort2 ipp)
    {
        if (hasBlockingRule())
        {
            if (ProxyExaminer.isDebugMode())
            {
                Log.log
                (
                    "Skips examination of " + owner.getName() + " proxy with ipp " + ipp,
                    15, "pe.TcpExS"
                );
            }
            return true;
        }
        else if (delayed < 3)
        {
            return false;
        }
        if (ProxyExaminer.isDebugMode())
        {
            Log.log
            (
                "Delayes examination of " + owner.getName() + " proxy with ipp " + ipp,
                15, "pe.TcpExS"
            );
        }
        delayedAddresses.add(ipp);
        round++;
        return true;
    }


    /**
     * Walks the rules in order. A rule supporting neither 6 nor 7 but 0 counts as supported with
     * 16 and unsuitable without. A rule supporting 6 or 7 blocks at once without 16 and counts as
     * failing with it. Blocks once the three counts reach 2 together: two rules supporting 0 and
     * 16 block on the second, while a rule supporting only 16 counts nothing.
     */
    private boolean hasBlockingRule()
    {
        ProxyRule[] rules = getServers();
        int supported = 0, unsuitable = 0, failing = 0;
        for (int ix = 0; ix < rules.length; ix++)
        {
            if (!rules[ix].supports(6) && !rules[ix].supports(7))
            {
                if (rules[ix].supports(0))
                {
                    if (rules[ix].supports(16))
                    {
                        supported++;
                    }
                    else {unsuitable++;}
                }
            }
            else
            {
                if (!rules[ix].supports(16))
                {
                    return true;
                }
                failing++;
            }
            if (supported + unsuitable + failing >= 2)
            {
                return true;
            }
        }
        return false;
    }
                     
    /**
     * Returns a copy of the collected rules.
     */
    public ProxyRule[] getServers()
    {
        final ProxyRule[] result = new ProxyRule[ruleSet.size()];
        ruleSet.keys(result);
        return result;
    }
    
    
    /**
     * Returns the configuration of the first rule that has one, or null.
     */
    public XmlNodeBase getConfig()
    {
        IIterator rules = ruleSet.rawIterator();
        while (rules.hasNext())
        {
            ProxyRule rule = (ProxyRule) rules.next();
            if (rule.getConfig() != null)
            {
                return rule.getConfig();
            }
        }
        return null;
    }

    static int roundOf(ProxyExaminer2 examiner) {return examiner.round;}

    static boolean callExamine(ProxyExaminer2 examiner, HostPort2 ipp) {return examiner.examine(ipp);}

    static void setRound(ProxyExaminer2 examiner, int round) {examiner.round = round;}

    static int delayedOf(ProxyExaminer2 examiner) {return examiner.delayed;}

    static void setDelayed(ProxyExaminer2 examiner, int delayed) {examiner.delayed = delayed;}

    static HostSource ownerOf(ProxyExaminer2 examiner) {return examiner.owner;}

    static Address addressOf(ProxyExaminer2 examiner) {return examiner.address;}

    static ScheduleableRunnable schedulerOf(ProxyExaminer2 examiner) {return examiner.scheduler;}

    static InsertionOrderSet ruleSetOf(ProxyExaminer2 examiner) {return examiner.ruleSet;}

    /**
     * callCompleteWith ends through finish with an outcome; callStopWith ends through complete
     * with a status code.
     */
    static boolean callCompleteWith(ProxyExaminer2 examiner, Outcome outcome) {return examiner.finish(outcome);}

    static boolean callStopWith(ProxyExaminer2 examiner, int status) {return examiner.complete(status);}

    static InsertionOrderSet delayedAddressesOf(ProxyExaminer2 examiner) {return examiner.delayedAddresses;}

    static Callback callbackOf(ProxyExaminer2 examiner) {return examiner.callback;}
    

    /**
     * The TCP exams started for the proxy addresses given to this examiner, in start order.
     */
    private final InsertionOrderSet exams = new InsertionOrderSet();

    /** Raised for each exam started. */
    private int failures;

    /** The number of started exams that have not closed yet. */
    private int active;

    static int getFailures(ProxyExaminer2 examiner) {return examiner.failures;}

    static void setFailures(ProxyExaminer2 examiner, int failures) {examiner.failures = failures;}

    static int getActive(ProxyExaminer2 examiner) {return examiner.active;}

    static void setActive(ProxyExaminer2 examiner, int active) {examiner.active = active;}

    static InsertionOrderSet getActiveList(ProxyExaminer2 examiner) {return examiner.exams;}

    /**
     * Whether an exam has already been started for the given proxy address.
     */
    static boolean containsAddress(ProxyExaminer2 examiner, HostPort2 ipp)
    {
        // Scans every started exam and compares its server with equals.
        IIterator started = examiner.exams.rawIterator();
        while (started.hasNext())
        {
            if (ipp.equals(((TcpExamOperation) started.next()).getServer()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches an exam about to start, so it ends with this examiner, and counts it as active.
     */
    static void attachExam(ProxyExaminer2 examiner, TcpExamOperation exam)
    {
        // Within this class active only rises here; anything else changes it through setActive.
        examiner.attachChild(exam);
        examiner.active++;
    }
}
