/*
 * Runs a client protocol engine on one event thread, and start() must run before any other method
 * that uses its parts. start() builds a priority event queue, the scheduler thread, the emitter
 * manager, an order analyzer, the request order handler, the session I/O handler and the socket
 * transceiver. connect() opens, logs in and caches a server handler under a key. get, send, fetch
 * and once then do blocking request-response through that handler. Orders from write() and orders
 * received on sessions go through excuteInteraction. It parks each order in orderBuffer and emits
 * an event, and the analyzer then passes the order to a request or response order handler on the
 * scheduler thread.
 */
package renviLio.EIB.Engine;

import renviLio.EIB.Engine.ServerHandler.ColdConnRRServerHandler;
import renviLio.EIB.Engine.ServerHandler.DuplexingServerHandler;
import renviLio.EIB.Engine.ServerHandler.HotConnRRServerHandler;
import renviLio.EIB.Engine.ServerHandler.WarmConnRRServerHandler;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎门面类，提供EIITP协议引擎的各项功能服务
 */
public class Engine {
    private static final Logger LOGGER = LoggerFactory.getLogger(Engine.class);
    public static final int NOTSTART = 0;
    public static final int RUNNING = 1;
    public static final int STOP = 2;
    /**
     * Holds orders between excuteInteraction, which puts each one under the hex string of its hash
     * code, and the analyzer, which takes it back out by that key on the scheduler thread.
     */
    private Buffer<String, Order> orderBuffer = new Buffer<String, Order>();
    /**
     * Live connections keyed by the hex hash code of their handler. connect fills it,
     * sessionClosed removes single entries, stop clears it, and every method that takes a key
     * reads it.
     */
    private Buffer<String, IServerHandler> serverHandlerBuffer = new Buffer<String, IServerHandler>();

    private EventScheduler eventScheduler;
    private OrderHandlerManager orderHandlerManager = new OrderHandlerManager();
    private ExinjHandlerManager exinjHandlerManager;
    private ExecutorService eventHandlerThreadPool;
    private ExinjHandler orderAnalyzer;
    /**
     * Given only to duplex handlers. When a write future completes without writing, its exception
     * is emitted to the system handler for type 1001, if one is registered.
     */
    private IoFutureListener<WriteFuture> listener = new IoFutureListener<WriteFuture>() {
        public void operationComplete(WriteFuture writeFuture) {
            if (!writeFuture.isWritten()) {
                //写失败的系统事件处理器
                ExinjHandler exinjHandler = exinjHandlerManager.getSystemExinjHandler(1001);
                if (exinjHandler != null){
                    exinjHandler.emitEvent(new Event(false, 50, null, writeFuture.getException()));
                }
            }
        }
    };

    private IoHandler ioHandler;
    private IProtocolCodec protocolCodec;
    private Transceiver transceiver;


    /**
     * Set to RUNNING by start and to STOP by stop. Only listen checks it before acting.
     */
    private int state = NOTSTART;
    /**
     * connectTimeout and idleTime are in seconds: Transceiver multiplies the first by 1000 and
     * passes the second as a session idle time. Like the queue size and pool size, they are read
     * only in start, so changing them later has no effect until the next start. responseTimeout is
     * read on each connect call.
     */
    private int connectTimeout = 10;
    private int idleTime = 60;
    private int responseTimeout = 20;
    private int eventQueueInitSize = 11;
    private int eventHandlerThreadPoolSize = 2;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public int getEventQueueSize() {
        return eventQueueInitSize;
    }

    public void setEventQueueSize(int eventQueueSize) {
        this.eventQueueInitSize = eventQueueSize;
    }

    public int getEventHandlerThreadPoolSize() {
        return eventHandlerThreadPoolSize;
    }

    public void setEventHandlerThreadPoolSize(int eventHandlerThreadPoolSize) {
        this.eventHandlerThreadPoolSize = eventHandlerThreadPoolSize;
    }

    public int getState() {
        return state;
    }

    /**
     * The order of steps matters. The emitter manager needs the scheduler, the analyzer needs the
     * manager, and the transceiver needs the I/O handler. The scheduler thread starts only after
     * the analyzer and the request handler are in place.
     */
    public void start() {
        //启动事件队列与事件调度器
        EventQueue eventQueue = new EventQueue(this.eventQueueInitSize);
        this.eventScheduler = new EventScheduler(eventQueue,eventHandlerThreadPool);

        //启动发射器管理器
        this.exinjHandlerManager = new ExinjHandlerManager(this.eventScheduler);
        // Runs on the scheduler thread for each event from excuteInteraction, whose data is the
        // order key followed by the server handler. An order with no sender goes to the request
        // handler. One with a sender but no receiver goes to the response handler for its
        // operation. An order with both set, or with no matching handler, is dropped.
        this.orderAnalyzer = this.exinjHandlerManager.registerUserEventHandler(new IEventHandler() {
            public void handleEvent(Event event) {
                Object[] data = (Object[]) event.data;
                Order order = orderBuffer.take((String) data[0]);      //take方法能以阻塞方式获取数据，主要针对Response指令返回前Request指令还没有完全入缓存
                //根据指令的发送方和操作类型，从指令管理器中取出指令处理器进行处理
                IOrderHandler orderHandler = null;
                if (order.from == null) {      //Request指令
                    orderHandler = orderHandlerManager.getRequestOrderHandler();
                } else if (order.to == null) {   //应由于指令到达的是客户端，所以只有响应指令才有机会由服务端处理
                    orderHandler = orderHandlerManager.getReponseOrderHandler(order.operation);
                }
                if (orderHandler != null)
                    orderHandler.handleOrder(order, (IServerHandler) data[1]);
            }
        });

        //启动指令处理器管理器（暂时，只有客户端回调的处理器）
        this.orderHandlerManager.registerRequestOrderHandler(new IOrderHandler() {
            public void handleOrder(Order order, IServerHandler serverHandler) {
                serverHandler.write(order);
            }
        });

        //启动双工连接管理器
        this.protocolCodec = new SerializableCodec();
        // Every callback below looks up the session's IServerHandler under the "serverHandler"
        // attribute, so each session must carry it there.
        this.ioHandler = new IoHandlerAdapter() {
            @Override
            public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
                IServerHandler serverHandler = (IServerHandler) session.getAttribute("serverHandler");
                // Only handlers of type 2 are closed when idle; other kinds leave an idle session
                // open.
                if (serverHandler.getType() == 2) {
                    serverHandler.close();
                }
            }

            @Override
            public void sessionClosed(IoSession session) throws Exception {
                IServerHandler serverHandler = (IServerHandler) session.getAttribute("serverHandler");
                // Uses the same hex hash code key that connect stored the handler under, so a
                // closed session drops its own cache entry.
                serverHandlerBuffer.remove(Integer.toHexString(serverHandler.hashCode()));
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
                IServerHandler serverHandler = (IServerHandler) session.getAttribute("serverHandler");
                serverHandler.close();
            }

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                LOGGER.info("收到消息:" + message.toString());
                Order order = (Order) message;
                //对数据部分进行解码
                order.data = protocolCodec.decode(order.data);
                //未使用读操作时，由onMessage交付消息给业务代码；否则消息由get函数获取
                if (!session.getConfig().isUseReadOperation()) {
                    excuteInteraction(order, (IServerHandler) session.getAttribute("serverHandler"));
                }
            }

            @Override
            public void messageSent(IoSession session, Object message) throws Exception {
                //写成功的系统事件处理器
                ExinjHandler exinjHandler = exinjHandlerManager.getSystemExinjHandler(1000);
                if (exinjHandler != null){
                    exinjHandler.emitEvent(new Event(false, 50, null, message));
                }
            }
        };
        this.transceiver = new Transceiver(this.connectTimeout, this.idleTime, this.ioHandler);
        this.eventScheduler.start();
        this.state = RUNNING;
    }

    /**
     * Opens a duplex (type 3) connection. The key builder is not kept, so callers cannot address
     * this connection by key, though it stays cached and stop closes it. Returns false before
     * start or after stop.
     */
    public boolean listen(EITPLocation location, Authentication authentication) {
        if (this.state != RUNNING) return false;
        int result = connect(location, 3, new StringBuilder(),authentication);


        return result == 0;
    }

    /**
     * The stop event goes straight to the scheduler, not through an emitter, and
     * EventScheduler.run returns on an event whose target is null. All cached handlers are then
     * closed and the cache cleared before the connector is disposed.
     */
    public void stop() {
        this.state = STOP;
        Event event = new Event(false, 100, null, null);        //发送停止指令给事件调度器
        emitEvent(event);
        Collection<IServerHandler> serverHandlers = this.serverHandlerBuffer.values();             //关闭通道
        for (IServerHandler serverHandler : serverHandlers) {
            serverHandler.close();
        }
        this.serverHandlerBuffer.clear();
        this.transceiver.dispose();
    }

    public void emitEvent(Event event) {
        this.eventScheduler.emitEvent(event);
    }

    public boolean removeEvent(Event event) {
        return this.eventScheduler.removeEvent(event);
    }

    /**
     *
     * @param operation   操作名称，大小写敏感
     * @param iOrderHandler  处理该操作的响应指令的处理器
     */
    public void registerOrderHandler(String operation, IOrderHandler iOrderHandler) {
        // Registering again for the same operation replaces the earlier handler.
        orderHandlerManager.registerResponseOrderHandler(operation, iOrderHandler);
    }

    /**
     * Works only after start, because the emitter manager is created there.
     */
    public void registerSystemExinjHandler(int eventType, IEventHandler iEventHandler){
        this.exinjHandlerManager.registerSystemEventHandler(eventType, iEventHandler);
    }


    public ExinjHandler registerUserExinjHandler(IEventHandler iEventHandler){
        return this.exinjHandlerManager.registerUserEventHandler(iEventHandler);
    }


    /**
     * Returns 0 on success and writes the new key into serverHandlerKey, an output parameter whose
     * old content is cleared first. Types 0 to 3 pick the cold, warm or hot request-response
     * handler or the duplex handler; any other type returns 12 before anything is opened. A failed
     * connect returns its code without closing; later failures close the handler. Example: a
     * handler whose hash code is 1000 is cached under "3e8".
     */
    public int connect(EITPLocation location, int connType, StringBuilder serverHandlerKey, Authentication authentication) {
        IServerHandler iServerHandler;
        switch (connType) {
            case 0:
                iServerHandler = new ColdConnRRServerHandler(this.transceiver, this.protocolCodec, this.responseTimeout);
                break;
            case 1:
                iServerHandler = new WarmConnRRServerHandler(this.transceiver, this.protocolCodec, this.responseTimeout);
                break;
            case 2:
                iServerHandler = new HotConnRRServerHandler(this.transceiver, this.protocolCodec, this.responseTimeout);
                break;
            case 3:
                iServerHandler = new DuplexingServerHandler(this.transceiver, this.protocolCodec, this.responseTimeout, this.listener);
                break;
            default:
                return 12;
        }

        int state;
        state = iServerHandler.connect(location);           //客户端主动方建立连接
        if (state != 0) return state;

        state = iServerHandler.auth(authentication);         //客户端登录
        if (state != 0) {
            iServerHandler.close();
            return state;
        }
        
        // After a successful login, the server's authentication reply is emitted to the system
        // handler for type 1002, if one is registered.
        ExinjHandler exinjHandler = exinjHandlerManager.getSystemExinjHandler(1002);
        if (exinjHandler != null){
            exinjHandler.emitEvent(new Event(false, 100, null, iServerHandler.getResponseAuthentication()));
        }

        if (connType == 3) {                       //如果是双工连接则进行升级
            state = ((DuplexingServerHandler) iServerHandler).upgrade();
            if (state != 0) {
                iServerHandler.close();
                return state;
            }
        }
        serverHandlerKey.delete(0, serverHandlerKey.length());
        serverHandlerKey.append(Integer.toHexString(iServerHandler.hashCode()));
        this.serverHandlerBuffer.put(serverHandlerKey.toString(), iServerHandler);
        return 0;
    }

    /**
     * Returns 14 for an unknown key and otherwise the handler's own close code. The cache entry is
     * removed later in sessionClosed, not here.
     */
    public int close(String serverHandlerKey) {
        IServerHandler serverHandler = this.serverHandlerBuffer.get(serverHandlerKey);
        if (serverHandler == null) return 14;
        return serverHandler.close();
    }

    public int getServerHandlerState(String serverHandlerKey) {
        IServerHandler serverHandler = this.serverHandlerBuffer.get(serverHandlerKey);
        if (serverHandler == null) return 14;
        return serverHandler.getState();
    }

    public int getServerHandlerType(String serverHandlerKey) {
        IServerHandler serverHandler = this.serverHandlerBuffer.get(serverHandlerKey);
        if (serverHandler == null) return 14;
        return serverHandler.getType();
    }

    /**
     * 在交互连接缓存中确认是否存在对应的ServerHandler以及该ServerHandler是否正确时才正确，如果是则直接由该ServerHandler进行交互
     *
     * @param serverHandlerKey String： 指定的ServerHandlerKey
     * @param request          Order： 请求类型的报文包
     * @param response         Order： 响应报文包的依赖，get方法将通过这个返回的依赖来确定是否存在需要处理的响应报文
     * @return int：事务执行情况的编码
     */
    public int get(String serverHandlerKey, Order request, Order response) {
        IServerHandler serverHandler = this.serverHandlerBuffer.get(serverHandlerKey);
        if (serverHandler == null) return 14;
        if (serverHandler.getType() == 3) return 15;
        if (serverHandler.getState() != 2) return 16;

        int state;
        state = serverHandler.write(request);
        if (state != 0) return state;
        Order res = serverHandler.read();
        if (res == null) return 4;
        response.data = res.data;
        response.from = res.from;
        response.to = res.to;
        response.operation = res.operation;
        return res.operation.equals("unreachable") ? 18 : 0;
    }

    /**
     * 开启需要的连接通道，全工次数为1的完成一次事务。耗费资源较大，不建议使用
     *
     * @param location       EITPLocation：指定的通道地址
     * @param authentication Authentication：身份验证信息
     * @param request        Order：请求报文包
     * @param response       Order：响应报文包的依赖，once方法将通过这个返回的依赖来确定是否存在需要处理的响应报文
     * @return int：事务执行情况的编码
     */
    public int once(EITPLocation location, Authentication authentication, Order request, Order response) {
        StringBuilder serverHandlerKey = new StringBuilder();
        int sc = connect(location, 0, serverHandlerKey,authentication);
        if (sc != 0) return sc;
        sc = get(serverHandlerKey.toString(), request, response);
        return sc;
    }

    /**
     * 在交互连接缓存中确认是否存在对应的ServerHandler以及该ServerHandler是否正确时才正确，如果是则直接由该ServerHandler进行发送
     *
     * @param serverHandlerKey      String： 指定的ServerHandlerKey
     * @param request               Order： 请求类型的报文包
     * @param serviceAcceptNumber   StringBuilder： 服务受理单号，相当于该请求的Key
     * @param serviceStatus         ServiceStatus： 服务状态信息类，phase属性为服务阶段，waitTime属性为需等待的轮训时间
     * @return int：事务执行情况的编码
     */
    public int send(String serverHandlerKey, Order request, StringBuilder serviceAcceptNumber, ServiceStatus serviceStatus) {
        Order response = new Order();
        int state = get(serverHandlerKey, request, response);
        if (state != 0) return state;
        try {
            String[] data = (String[]) response.data;
            serviceAcceptNumber.delete(0, serviceAcceptNumber.length());
            serviceAcceptNumber.append(data[0]);
            serviceStatus.waitTime = Integer.parseInt(data[1]);
            serviceStatus.phase = data[2];
        } catch (Exception e) {
            return 13;
        }
        return 0;
    }

    /**
     * Asks for the outcome of an earlier send by putting its accept number in a request whose
     * operation is "fetch"; return codes are those of get.
     */
    public int fetch(String serverHandlerKey, String serviceAcceptNumber, Order response) {
        Order request = new Order("0", null, "fetch", serviceAcceptNumber);
        return get(serverHandlerKey, request, response);
    }


    /**
     * 写数据通道（双工连接专用），与服务端主动建立的被动型连接通道传送信息，相当于服务端向客户端发送消息
     *
     * @param serverHandlerKey  指定的ServerHandlerKey
     * @param order             请求类型的报文包
     * @return 事务执行情况的编码
     */
    public int write(String serverHandlerKey, Order order) {
        IServerHandler serverHandler = this.serverHandlerBuffer.get(serverHandlerKey);
        if (serverHandler == null) return 14;
        if (serverHandler.getType() != 3) return 15;
        if (serverHandler.getState() != 2) return 16;

        excuteInteraction(order,serverHandler);
        return 0;
    }

    /**
     * 将指令放入指令缓存，并交由指令分析器处理
     */
    private void excuteInteraction(Order order, IServerHandler serverHandler) {
        String key = Integer.toHexString(order.hashCode());
        orderBuffer.put(key, order);
        Object[] data = new Object[2];
        data[0] = key;
        data[1] = serverHandler;
        Event event = new Event(false, 50, null, data);
        orderAnalyzer.emitEvent(event);
    }
}
