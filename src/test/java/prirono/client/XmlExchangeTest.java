package prirono.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import prirono.ConfigFactory;
import prirono.collections.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

/** How an exchange keys its sessions by id, on the component it runs on, without a socket. */
public class XmlExchangeTest {

    private SyncTSComponent component;

    @Before
    public void startComponent() {
        component = SyncTSComponent.create(ConfigFactory.getDefault(), "exchangetest", 5);
        component.start();
    }

    @After
    public void stopComponent() {
        component.shutdown();
    }

    /** Records the nodes it is given. */
    static final class Recorder implements NodeSink {
        final List<XmlNode> nodes = new ArrayList<XmlNode>();

        public void accept(XmlNode node) {
            nodes.add(node);
        }

        XmlNode last() {
            return nodes.get(nodes.size() - 1);
        }
    }

    /** A hosted session that answers its open with isopen. */
    static final class AnsweringSession extends AbstractXmlSession {
        AnsweringSession(SyncTSComponent component) {
            super(component);
        }

        protected void processNode(XmlNode node) throws ContextException {
            if ("open".equals(node.resolveEntityOrDefault("cmd", (String) null)))
                send(new XmlNode("e").setAttribute("cmd", "isopen"));
        }
    }

    /** Makes sessions of type "play" only. */
    static final class PlayFactory implements SessionFactory {
        final SyncTSComponent component;
        AnsweringSession made;

        PlayFactory(SyncTSComponent component) {
            this.component = component;
        }

        public XmlSession createSession(String type, MapCollection userData) {
            if (!"play".equals(type))
                return null;
            made = new AnsweringSession(component);
            return made;
        }
    }

    static XmlNode node(String id, String cmd) {
        return new XmlNode("e").setAttribute("id", id).setAttribute("cmd", cmd);
    }

    static String attr(XmlNode node, String name) {
        return node.resolveEntityOrDefault(name, (String) null);
    }

    /** The cases, run on the component's thread as the exchange runs in the program. */
    final class Cases implements Runnable {
        public void run() {
            XmlExchange exchange = new XmlExchange(true, component);
            Recorder wire = new Recorder();
            exchange.setNodeSink(wire);
            PlayFactory factory = new PlayFactory(component);
            exchange.setSessionFactory(factory);
            exchange.start();

            // sessions opened here get distinct ids of this side
            XmlConnect a = (XmlConnect) exchange.createSession("play", null);
            XmlConnect b = (XmlConnect) exchange.createSession("play", null);
            String idA = a.toString();
            assertTrue(idA.startsWith("m"));
            assertFalse(idA.equals(b.toString()));

            // an open of a type nobody makes is answered with a close carrying unknowntype
            exchange.accept(node("s9", "open").setAttribute("type", "nosuch"));
            XmlNode reply = wire.last();
            assertEquals("s9", attr(reply, "id"));
            assertEquals("close", attr(reply, "cmd"));
            Problem p = Problem.fromXml(reply, false);
            assertEquals(601, p.errno);
            assertEquals("nosuch", p.findItem("unknowntype").getArg(0, null));

            // anything else for an unknown id is dropped
            int sent = wire.nodes.size();
            exchange.accept(node("s10", "data"));
            assertEquals(sent, wire.nodes.size());

            // a remote open of a known type is hosted under the remote id; its close removes it
            exchange.accept(node("s11", "open").setAttribute("type", "play"));
            assertEquals("s11", attr(wire.last(), "id"));
            assertEquals("isopen", attr(wire.last(), "cmd"));
            assertTrue(XmlExchange.getSessions(exchange).containsKey("s11"));
            exchange.accept(node("s11", "close"));
            assertEquals("s11", attr(wire.last(), "id"));
            assertEquals("close", attr(wire.last(), "cmd"));
            assertFalse(XmlExchange.getSessions(exchange).containsKey("s11"));
            assertTrue(factory.made.isShutdown());

            // a local session that was opened is removed once the peer closes it
            a.setNodeSink(new Recorder());
            a.accept(new XmlNode("e").setAttribute("cmd", "open"));
            assertEquals(idA, attr(wire.last(), "id"));
            assertEquals("play", attr(wire.last(), "type"));
            exchange.accept(node(idA, "isopen"));
            assertTrue(XmlExchange.getSessions(exchange).containsKey(idA));
            exchange.accept(node(idA, "close"));
            assertFalse(XmlExchange.getSessions(exchange).containsKey(idA));
            assertTrue(XmlExchange.getSessions(exchange).containsKey(b.toString()));
        }
    }

    /** Runs the cases and keeps what they threw. */
    static final class Guarded implements Runnable {
        final Runnable body;
        final CountDownLatch done = new CountDownLatch(1);
        Throwable failure;

        Guarded(Runnable body) {
            this.body = body;
        }

        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                failure = t;
            } finally {
                done.countDown();
            }
        }
    }

    @Test
    public void sessionsAreKeyedByIdAndUnknownOnesAnsweredOrDropped() throws Throwable {
        Guarded run = new Guarded(new Cases());
        component.post(run);
        assertTrue(run.done.await(5, TimeUnit.SECONDS));
        if (run.failure != null)
            throw run.failure;
    }
}
