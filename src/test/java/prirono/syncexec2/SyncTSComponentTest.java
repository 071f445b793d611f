package prirono.syncexec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import prirono.ConfigFactory;

/** The rules every job of the SDK rests on: one thread per component, timers, and failing operations. */
public class SyncTSComponentTest {

    private SyncTSComponent component;

    @Before
    public void startComponent() {
        component = SyncTSComponent.create(ConfigFactory.getDefault(), "synctest", 5);
        component.start();
    }

    @After
    public void stopComponent() {
        component.shutdown();
    }

    /** Records the thread it ran on, the component of that thread and its number, then counts down. */
    static final class Recorder implements Runnable {
        final int id;
        final List<Object> seen;
        final CountDownLatch done;

        Recorder(int id, List<Object> seen, CountDownLatch done) {
            this.id = id;
            this.seen = seen;
            this.done = done;
        }

        public void run() {
            synchronized (seen) {
                seen.add(Thread.currentThread());
                seen.add(SyncTSComponent.current());
                seen.add(id);
            }
            done.countDown();
        }
    }

    @Test
    public void tasksPostedFromAnotherThreadRunOnTheComponentThreadInOrder() throws Exception {
        List<Object> seen = new ArrayList<Object>();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0)
                component.post(new Recorder(i, seen, done));
            else
                assertTrue(component.scheduleFromAnyThread(new Recorder(i, seen, done)));
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        synchronized (seen) {
            Thread worker = (Thread) seen.get(0);
            assertTrue(worker != Thread.currentThread());
            for (int i = 0; i < 5; i++) {
                assertEquals(worker, seen.get(3 * i));
                assertEquals(component, seen.get(3 * i + 1));
                assertEquals(i, seen.get(3 * i + 2));
            }
        }
    }

    /** On the component's thread: reads the clock and schedules the task after the delay. */
    static final class DelayedStart implements Runnable {
        final SyncTSComponent component;
        final long delay;
        final long[] times;
        final CountDownLatch done;

        DelayedStart(SyncTSComponent component, long delay, long[] times, CountDownLatch done) {
            this.component = component;
            this.delay = delay;
            this.times = times;
            this.done = done;
        }

        public void run() {
            times[0] = component.getCurrentTime();
            component.scheduleAfter(delay, new Runnable() {
                public void run() {
                    times[1] = component.getCurrentTime();
                    done.countDown();
                }
            });
        }
    }

    @Test
    public void delayedTaskRunsNoEarlierThanItsTime() throws Exception {
        long[] times = new long[2];
        CountDownLatch done = new CountDownLatch(1);
        long before = System.nanoTime();
        component.post(new DelayedStart(component, 80, times, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        long elapsedMillis = (System.nanoTime() - before) / 1000000;
        assertTrue("ran after " + (times[1] - times[0]), times[1] - times[0] >= 80);
        assertTrue("ran after " + elapsedMillis + " ms", elapsedMillis >= 79);
    }

    /** An operation that only ends when told to. */
    static class Op extends LifecycleComponent {
        Op(SyncTSComponent component) {
            super(component);
        }

        protected void onStart() {
        }
    }

    /** Starts with a child attached, then fails with the given code. */
    static final class FailingParent extends Op {
        final Op child;
        final int code;

        FailingParent(SyncTSComponent component, int code) {
            super(component);
            this.code = code;
            child = new Op(component);
        }

        protected void onStart() {
            child.start();
            addChild(child);
            failWith(code);
        }
    }

    @Test
    public void failureCodeReachesCompletionHandlerAndShutsChildrenDown() throws Exception {
        final int[] seen = new int[3];
        final CountDownLatch done = new CountDownLatch(1);
        final FailingParent[] parent = new FailingParent[1];
        component.post(new Runnable() {
            public void run() {
                parent[0] = new FailingParent(component, 40105);
                parent[0].addCompletionHandler(new Runnable() {
                    public void run() {
                        seen[0] = parent[0].getStatusCode();
                        seen[1] = parent[0].child.isShutdownComplete() ? 1 : 0;
                        seen[2] = parent[0].child.getStatusCode();
                        done.countDown();
                    }
                });
                parent[0].start();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(40105, seen[0]);
        assertEquals("child shut down before the parent completed", 1, seen[1]);
        assertTrue(StatusCodes.isShutdown(seen[2]));
        assertTrue(parent[0].isShutdownComplete());
    }
}
