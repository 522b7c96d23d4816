/*
 * Keeps order handlers in one map: the single request handler under "req" and each response
 * handler under "res-" plus its case-sensitive operation, so "query" is stored as "res-query".
 * Registering again under a key replaces the earlier handler, and an unknown operation yields
 * null.
 */
package renviLio.EIB.Engine;

import java.util.HashMap;
import java.util.Map;

public class OrderHandlerManager {
    private Map<String,IOrderHandler> storage = new HashMap<String, IOrderHandler>();
    public void registerRequestOrderHandler(IOrderHandler orderHandler){
        storage.put("req", orderHandler);
    }

    public void registerResponseOrderHandler(String operation, IOrderHandler iOrderHandler){
        storage.put("res-"+operation, iOrderHandler);
    }

    public IOrderHandler getRequestOrderHandler(){
        return storage.get("req");
    }

    public IOrderHandler getReponseOrderHandler(String operation){
        return storage.get("res-"+operation);
    }
}
