/*
 * Collects Message2 objects delivered through an EventBus subscription into an in-memory list,
 * appending each one in arrival order.
 */
package events2;

import java.util.ArrayList;

import app.handler.Message2;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ResponseCollector {


    private ArrayList responses;
    private EventBus eventBus;


    public ResponseCollector(EventBus eventBus) {
        this.responses = new ArrayList();
        this.eventBus = eventBus;
    }


    /**
     * Called for each posted Message2 once this object is registered with the bus.
     */
    @Subscribe
    public void onHttpResponseReceived(Message2 result) {
        responses.add(result);
    }


}
