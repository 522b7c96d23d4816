/*
 * Runs two Engines against an EITP server given as host and port arguments, which must hold the
 * accounts alice:secret and bob:secret. alice listens and answers each order by upper-casing its
 * String data and sending it back to the sender. bob connects with type 1 to obtain a key. He then
 * calls alice with get and once for direct answers, and with send plus a fetch loop for the slow
 * operation. Both Engines are started before use and stopped at the end.
 */
package example;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.Engine;
import renviLio.EIB.Engine.IOrderHandler;
import renviLio.EIB.Engine.IServerHandler;
import renviLio.EIB.Engine.Order;
import renviLio.EIB.Engine.ServiceStatus;

/**
 * 示例：alice监听并把字符串转为大写（slow操作先等两秒），bob用get、once、send与fetch调用她
 * 参数：EITP服务端的host port，服务端需有账号alice:secret与bob:secret
 */
public class Example {
    public static void main(String[] args) throws Exception {
        EITPLocation location = new EITPLocation(args[0], Integer.parseInt(args[1]));
        IOrderHandler upper = new IOrderHandler() {
            public void handleOrder(Order order, IServerHandler serverHandler) {
                // Only slow sleeps first; if the sleep is interrupted, the handler returns without
                // answering.
                if (order.operation.equals("slow")) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The cast assumes String data; any other type throws ClassCastException.
                serverHandler.write(new Order(order.from, null, order.operation, ((String) order.data).toUpperCase()));
            }
        };
        Engine alice = new Engine();
        alice.start();
        alice.registerOrderHandler("upper", upper);
        alice.registerOrderHandler("slow", upper);
        System.out.println("listen: " + alice.listen(location, new Authentication("alice", "secret")));

        Engine bob = new Engine();
        bob.start();
        Authentication authentication = new Authentication("bob", "secret");
        StringBuilder key = new StringBuilder();
        System.out.println("connect: " + bob.connect(location, 1, key, authentication));
        Order response = new Order();
        int code = bob.get(key.toString(), new Order("alice", null, "upper", "hello"), response);
        System.out.println("get: " + code + " " + response.data);
        response = new Order();
        code = bob.once(location, authentication, new Order("alice", null, "upper", "once"), response);
        System.out.println("once: " + code + " " + response.data);

        StringBuilder number = new StringBuilder();
        ServiceStatus status = new ServiceStatus();
        code = bob.send(key.toString(), new Order("alice", null, "slow", "later"), number, status);
        System.out.println("send: " + code + " " + number + " " + status.phase + " " + status.waitTime + "s");
        // Repeats while fetch returns 0 and data is still a String[] progress record; a nonzero
        // code or a real answer ends the loop. The sleep uses the seconds that send put in
        // status.waitTime.
        do {
            Thread.sleep(status.waitTime * 1000L);
            code = bob.fetch(key.toString(), number.toString(), response);
        } while (code == 0 && response.data instanceof String[]);
        System.out.println("fetch: " + code + " " + response.data);
        bob.stop();
        alice.stop();
    }
}
