package eitp;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.Order;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * EITP服务端的替身（stand-in），只供测试与示例使用，并非真正的EITP服务端。
 * "0"为服务端自身地址，处理auth、upgrade、fetch；发往已升级用户名的指令作为事务N推送给该用户，
 * 其发往N的响应转回请求方，请求-响应方在waitMillis内未得到响应时先得到受理单号，之后用fetch取回。
 */
public class EITPServer extends IoHandlerAdapter {
    private int port;
    private long waitMillis;
    private Map<String, String> accounts = new HashMap<String, String>();
    private Map<String, IoSession> listeners = Collections.synchronizedMap(new HashMap<String, IoSession>());
    private Map<String, Job> jobs = Collections.synchronizedMap(new HashMap<String, Job>());
    private AtomicInteger jobNumber = new AtomicInteger();
    private ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private NioSocketAcceptor acceptor = new NioSocketAcceptor();

    /**
     * 一次转发给监听方的事务
     */
    private static class Job {
        IoSession asker;
        boolean waiting;        //请求方仍在等待直接响应
        Order answer;           //留待fetch取回的响应
    }

    public EITPServer(int port, long waitMillis, String... accounts) {
        this.port = port;
        this.waitMillis = waitMillis;
        for (String account : accounts) {
            String[] parts = account.split(":", 2);
            this.accounts.put(parts[0], parts[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        EITPServer server = new EITPServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), Arrays.copyOfRange(args, 2, args.length));
        server.start();
        System.out.println("EITP stand-in server listening on port " + server.getPort());
    }

    public void start() throws Exception {
        ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
        codecFactory.accept(Order.class.getName(), Authentication.class.getName(), "java.lang.String", "java.lang.Boolean", "[B", "[Ljava.lang.String;");
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        timer.shutdownNow();
        acceptor.dispose();
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        Order order = (Order) message;
        String user = (String) session.getAttribute("user");
        if ("0".equals(order.to) && "auth".equals(order.operation)) {
            Authentication authentication = (Authentication) order.data;
            if (authentication != null && authentication.password != null && authentication.password.equals(accounts.get(authentication.user))) {
                session.setAttribute("user", authentication.user);
                reply(session, "auth", new Authentication(authentication.user, null));
            } else {
                reply(session, "auth", Boolean.FALSE);
            }
        } else if (user == null) {
            session.closeNow();         //未登录的会话不予服务
        } else if ("0".equals(order.to) && "upgrade".equals(order.operation)) {
            session.setAttribute("duplex", Boolean.TRUE);
            listeners.put(user, session);
            reply(session, "upgrade", Boolean.TRUE);
        } else if ("0".equals(order.to) && "fetch".equals(order.operation)) {
            fetch(session, (String) order.data);
        } else if (listeners.containsKey(order.to)) {
            request(session, order);
        } else if (jobs.containsKey(order.to)) {
            answer(user, order);
        } else {
            reply(session, "unreachable", order.to);
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        Object user = session.getAttribute("user");
        if (user != null) listeners.remove(user, session);
    }

    private void reply(IoSession session, String operation, Object data) {
        session.write(new Order(null, "0", operation, data));
    }

    private String[] processing(String number) {
        return new String[]{number, String.valueOf(Math.max(1, waitMillis / 1000)), "processing"};
    }

    private void request(IoSession session, Order order) {
        final String number = String.valueOf(jobNumber.incrementAndGet());
        final Job job = new Job();
        job.asker = session;
        job.waiting = session.getAttribute("duplex") == null;
        jobs.put(number, job);
        listeners.get(order.to).write(new Order(null, number, order.operation, order.data));
        if (!job.waiting) return;
        final String operation = order.operation;
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (job) {
                    if (!job.waiting) return;
                    job.waiting = false;
                    job.asker.write(new Order(null, "0", operation, processing(number)));
                }
            }
        }, waitMillis, TimeUnit.MILLISECONDS);
    }

    private void answer(String user, Order order) {
        Job job = jobs.get(order.to);
        Order answer = new Order(null, user, order.operation, order.data);
        synchronized (job) {
            if (job.waiting || job.asker.getAttribute("duplex") != null) {
                job.waiting = false;
                jobs.remove(order.to);
                job.asker.write(answer);
            } else {
                job.answer = answer;
            }
        }
    }

    private void fetch(IoSession session, String number) {
        Job job = number == null ? null : jobs.get(number);
        if (job == null) {
            reply(session, "unreachable", number);
            return;
        }
        synchronized (job) {
            if (job.answer == null) {
                reply(session, "fetch", processing(number));
            } else {
                jobs.remove(number);
                session.write(job.answer);
            }
        }
    }
}
