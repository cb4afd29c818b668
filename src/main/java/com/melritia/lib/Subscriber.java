package com.melritia.lib;

import java.util.HashMap;

public class Subscriber {    
    private Object mSubscriber; 
    /**
     * Keyed by event type name, so a second method for the same type replaces the stored entry
     * here.
     */
    private HashMap<String,Object>mActions;
    
    /**
     * Constructor
     */
    public Subscriber(Object subscriber) {
        this.mSubscriber = subscriber;
        this.mActions = new HashMap<String,Object>();
    }

    /**
     * Returns the target object
     * @return
     */
    public Object getSubscriber() {
        return mSubscriber;
    }

    /**
     * Save an action in the target object
     * @param eventType
     * @param action
     */
    public void addAction(String eventType, Object action) {
        mActions.put(eventType, action);
    }
    
    /**
     * Returns the actions defined in the target object
     * @return
     */
    public HashMap<String,Object> getActions() {
        return mActions;
    }
}
