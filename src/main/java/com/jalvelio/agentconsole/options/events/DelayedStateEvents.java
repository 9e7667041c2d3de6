/*
 * Collects StreamingBackupChangedEvent posts from the given event bus and reposts them on demand
 * with fireEvents. It keeps only the latest event of each class.
 */
package com.jalvelio.agentconsole.options.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;

public class DelayedStateEvents {

    private EventBus eventBus = new EventBus();

    private HashMap<Class, Object> events = new HashMap<>();

    public DelayedStateEvents(EventBus eventBus) {
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    @Subscribe
    public void onStreamingBackupChanged(StreamingBackupChangedEvent event){
        // Keyed by class, so a later event replaces an earlier one and fireEvents replays only the
        // newest state.
        events.put(event.getClass(), event);
    }

    public void fireEvents (){
        for (Class cls : events.keySet()){
            eventBus.post(events.get(cls));
        }
    }
}
