/*
 * JUnit tests run against an EITPServer started for each test on port 0, with accounts alice and
 * bob. setUp makes alice an Engine that listens with an upper handler and a slow handler blocked
 * on the slow latch; other Engines then call her as bob. Engines come from engine(), which sets a
 * 5-second response timeout and records them so that tearDown stops them all. Tests cover
 * connection types, get, once, send with fetch, duplex push, event priority and removal, system
 * events, payloads and error codes.
 */
package renviLio.EIB.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eitp.EITPServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 每个测试都连接进程内的EITP服务端替身，alice监听：upper转大写，slow等待放行后答"done"
 */
public class EngineTest {
    private EITPServer server;
    private EITPLocation location;
    private Authentication bob = new Authentication("bob", "b");
    private List<Engine> engines = new ArrayList<Engine>();
    private BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
    /**
     * Keeps alice's slow handler waiting until a test counts it down; JUnit makes a new instance,
     * and so a new latch, for each test.
     */
    private CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a port, read back with getPort; accounts are given as
        // user:password strings.
        server = new EITPServer(0, 500, "alice:a", "bob:b");
        server.start();
        location = new EITPLocation("localhost", server.getPort());
        Engine alice = engine();
        alice.registerOrderHandler("upper", new IOrderHandler() {
            public void handleOrder(Order order, IServerHandler serverHandler) {
                received.add(order.data);
                // String.valueOf lets non-String data, such as a list, be upper-cased through its
                // text form.
                serverHandler.write(new Order(order.from, null, order.operation, String.valueOf(order.data).toUpperCase()));
            }
        });
        alice.registerOrderHandler("slow", new IOrderHandler() {
            public void handleOrder(Order order, IServerHandler serverHandler) {
                // await gives up after 5 seconds, so "done" is written even if the latch never
                // opens.
                await(slow);
                serverHandler.write(new Order(order.from, null, order.operation, "done"));
            }
        });
        assertTrue(alice.listen(location, new Authentication("alice", "a")));
    }

    @After
    public void tearDown() {
        // Opened first so a slow handler that is still waiting does not delay shutdown.
        slow.countDown();
        for (Engine engine : engines) engine.stop();
        server.stop();
    }

    private Engine engine() {
        Engine engine = new Engine();
        engine.setResponseTimeout(5);
        engine.start();
        engines.add(engine);
        return engine;
    }

    /**
     * Asserts code 0 and returns the key that connect wrote into the builder.
     */
    private String connect(Engine engine, int connType) {
        StringBuilder key = new StringBuilder();
        assertEquals(0, engine.connect(location, connType, key, bob));
        return key.toString();
    }

    /**
     * The boolean from await is dropped, so a timeout looks the same as a release; an interrupt
     * becomes a RuntimeException.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static IEventHandler collector(final BlockingQueue<Object> queue) {
        return new IEventHandler() {
            public void handleEvent(Event event) {
                queue.add(event.data);
            }
        };
    }

    /**
     * Builds its Engine directly so the 1-second idle time is set before start, and stops the
     * Engine itself.
     */
    @Test
    public void lifecycleWithIdleTimeClosingHotConnection() throws Exception {
        Engine engine = new Engine();
        engine.setIdleTime(1);
        assertEquals(Engine.NOTSTART, engine.getState());
        engine.start();
        assertEquals(Engine.RUNNING, engine.getState());
        String hot = connect(engine, 2), warm = connect(engine, 1);
        // Polls up to 100 times at 50 ms, about 5 seconds, for the hot connection to leave state
        // 2; the warm connection must still be in state 2.
        for (int i = 0; i < 100 && engine.getServerHandlerState(hot) == 2; i++) Thread.sleep(50);
        assertNotEquals(2, engine.getServerHandlerState(hot));
        assertEquals(2, engine.getServerHandlerState(warm));
        engine.stop();
        assertEquals(Engine.STOP, engine.getState());
    }

    /**
     * Types 0 to 3 must come back from getServerHandlerType unchanged; after close the state may
     * read 3 or 14, so both values pass.
     */
    @Test
    public void connectEachTypeAndClose() {
        Engine engine = engine();
        for (int connType = 0; connType < 4; connType++) {
            String key = connect(engine, connType);
            assertEquals(connType, engine.getServerHandlerType(key));
            assertEquals(2, engine.getServerHandlerState(key));
            assertEquals(0, engine.close(key));
            int state = engine.getServerHandlerState(key);
            assertTrue(state == 3 || state == 14);
        }
    }

    /**
     * One response Order serves both gets, so the second get must overwrite data; slow is released
     * first so it answers without waiting.
     */
    @Test
    public void listenAndGetDispatchByOperation() {
        Engine engine = engine();
        String key = connect(engine, 1);
        Order response = new Order();
        assertEquals(0, engine.get(key, new Order("alice", null, "upper", "hi"), response));
        assertEquals("HI", response.data);
        assertEquals("alice", response.from);
        slow.countDown();
        assertEquals(0, engine.get(key, new Order("alice", null, "slow", "hi"), response));
        assertEquals("done", response.data);
    }

    /**
     * once takes the location and credentials instead of a connection key.
     */
    @Test
    public void once() {
        Order response = new Order();
        assertEquals(0, engine().once(location, bob, new Order("alice", null, "upper", "one"), response));
        assertEquals("ONE", response.data);
    }

    /**
     * While slow is blocked, send reports phase processing with a 1-second wait, and fetch yields
     * the String[] of number, wait and phase. After release, fetching repeats until data is
     * "done".
     */
    @Test
    public void sendThenFetch() throws Exception {
        Engine engine = engine();
        String key = connect(engine, 1);
        StringBuilder number = new StringBuilder();
        ServiceStatus status = new ServiceStatus();
        assertEquals(0, engine.send(key, new Order("alice", null, "slow", "x"), number, status));
        assertEquals("processing", status.phase);
        assertEquals(1, status.waitTime);
        Order response = new Order();
        assertEquals(0, engine.fetch(key, number.toString(), response));
        assertArrayEquals(new String[]{number.toString(), "1", "processing"}, (String[]) response.data);
        slow.countDown();
        for (int i = 0; i < 100 && !"done".equals(response.data); i++) {
            Thread.sleep(50);
            assertEquals(0, engine.fetch(key, number.toString(), response));
        }
        assertEquals("done", response.data);
    }

    /**
     * On a type 3 connection, write only returns a code; the answer must reach this Engine's own
     * upper handler, with from set to alice.
     */
    @Test
    public void writeOnDuplexPushesAnswerToHandler() throws Exception {
        Engine engine = engine();
        final BlockingQueue<Order> answers = new LinkedBlockingQueue<Order>();
        engine.registerOrderHandler("upper", new IOrderHandler() {
            public void handleOrder(Order order, IServerHandler serverHandler) {
                answers.add(order);
            }
        });
        String key = connect(engine, 3);
        assertEquals(0, engine.write(key, new Order("alice", null, "upper", "w")));
        Order answer = answers.poll(5, TimeUnit.SECONDS);
        assertEquals("W", answer.data);
        assertEquals("alice", answer.from);
    }

    /**
     * The block event stalls in its handler until release, and the test relies on that to keep the
     * rest queued. It expects 30, 20 and 10 after it, so higher priority goes first. The removed
     * event must never run, and the exception on 20 must not stop 10.
     */
    @Test
    public void userEventsByPriorityAndRemoval() throws Exception {
        Engine engine = engine();
        final CountDownLatch release = new CountDownLatch(1);
        final BlockingQueue<Object> handled = new LinkedBlockingQueue<Object>();
        IEventHandler handler = new IEventHandler() {
            public void handleEvent(Event event) {
                handled.add(event.data);
                if (event.data.equals("block")) await(release);
                if (event.data.equals(20)) throw new RuntimeException("处理出错");       //之后的事件仍要处理
            }
        };
        // Emitted with a null target, which the ExinjHandler fills with handler.
        engine.registerUserExinjHandler(handler).emitEvent(new Event(false, 90, null, "block"));
        for (int priority : new int[]{10, 30, 20}) {
            engine.emitEvent(new Event(false, priority, handler, priority));
        }
        Event removed = new Event(false, 80, handler, "removed");
        engine.emitEvent(removed);
        assertTrue(engine.removeEvent(removed));
        release.countDown();
        for (Object expected : new Object[]{"block", 30, 20, 10}) {
            assertEquals(expected, handled.poll(5, TimeUnit.SECONDS));
        }
        // An empty 200 ms poll shows the removed event did not run late.
        assertEquals(null, handled.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Event type 1000 must carry the auth Order sent during connect, and type 1002 the
     * Authentication that login returned.
     */
    @Test
    public void systemEventsOnSendAndAuth() throws Exception {
        Engine engine = engine();
        BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>(), authenticated = new LinkedBlockingQueue<Object>();
        engine.registerSystemExinjHandler(1000, collector(sent));
        engine.registerSystemExinjHandler(1002, collector(authenticated));
        connect(engine, 1);
        assertEquals("auth", ((Order) sent.poll(5, TimeUnit.SECONDS)).operation);
        assertEquals("bob", ((Authentication) authenticated.poll(5, TimeUnit.SECONDS)).user);
    }

    @Test
    public void payloadArrivesEqual() throws Exception {
        Engine engine = engine();
        // A String, an Integer and a map holding a Long, which alice must receive equal to this
        // list.
        List<Object> list = Arrays.<Object>asList("a", 1, Collections.singletonMap("k", 2L));
        Order response = new Order();
        assertEquals(0, engine.get(connect(engine, 1), new Order("alice", null, "upper", list), response));
        assertEquals(list, received.poll(5, TimeUnit.SECONDS));
        assertEquals(String.valueOf(list).toUpperCase(), response.data);
        SerializableCodec codec = new SerializableCodec();
        // Checks the codec on its own: a File encodes, but decoding it gives null.
        assertEquals(null, codec.decode(codec.encode(new File("x"))));         //名单外的类不解码
    }

    /**
     * Expected codes are 12 for type 9, 2 for a wrong password, 14 for an unknown key, 15 for get
     * on a duplex key or write on a warm key, 18 for an unknown destination, and 13 for send of
     * upper.
     */
    @Test
    public void errorCodes() {
        Engine engine = engine();
        Order response = new Order();
        assertEquals(12, engine.connect(location, 9, new StringBuilder(), bob));
        assertEquals(2, engine.connect(location, 1, new StringBuilder(), new Authentication("bob", "wrong")));
        assertEquals(14, engine.get("none", new Order("alice", null, "upper", "x"), response));
        String duplex = connect(engine, 3), warm = connect(engine, 1), cold = connect(engine, 0);
        assertEquals(15, engine.get(duplex, new Order("alice", null, "upper", "x"), response));
        assertEquals(15, engine.write(warm, new Order("alice", null, "upper", "x")));
        assertEquals(18, engine.get(warm, new Order("nobody", null, "upper", "x"), response));
        assertEquals(13, engine.send(warm, new Order("alice", null, "upper", "x"), new StringBuilder(), new ServiceStatus()));
        // 冷连接读到响应后即关闭
        assertEquals(0, engine.get(cold, new Order("alice", null, "upper", "x"), response));
        // A second get on the same cold key may give 14 or 16, so either value passes.
        int code = engine.get(cold, new Order("alice", null, "upper", "x"), response);
        assertTrue(code == 14 || code == 16);
    }
}
