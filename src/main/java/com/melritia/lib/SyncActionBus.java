package com.melritia.lib;

import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyncActionBus { 
    private HashMap<Object, Subscriber> mSubscribers;
    /**
     * Actions for each type run in the order they were added.
     */
    private HashMap<String, ArrayList<SubscriberAction>> mActions;
    
    private static SyncActionBus mSingleton;
    
    public static SyncActionBus getDefault() { 
        if(mSingleton == null) mSingleton = new SyncActionBus();
        return mSingleton;
    }
    
    /**
     * Constructor, private due to singleton pattern
     */
    private SyncActionBus() {
        mSubscribers = new HashMap<Object, Subscriber>();
        mActions = new HashMap<String, ArrayList<SubscriberAction>>();
    }

    /**
     * Register object as action subscriber
     * @param subscriber
     */
    public void register(Object subscriber) {
        // The registry lookup uses the subscriber's equals and hashCode, so a second register of
        // an equal object is ignored.
        synchronized(this) {
            // check if it is already registered
            if(mSubscribers.containsKey(subscriber)) return;
        
            // save in subscriber list
            Subscriber s = new Subscriber(subscriber);
            mSubscribers.put(subscriber, s);
            
            // search and store actions
            findActions(s);
        }
    }

    /**
     * Unregister object as action subscriber
     * @param subscriber
     */
    public void unregister(Object subscriber) {
        // Only actions whose receiver is this exact instance are removed. Emptied lists stay in
        // mActions, so call still finds the type and runs nothing.
        synchronized(this) {
            // check if not registered
            if(!mSubscribers.containsKey(subscriber)) return;
       
            // get subscriber from registry
            Subscriber s = mSubscribers.remove(subscriber);
            
            // delete references to all event types it had
            HashMap<String, Object> actions = s.getActions();
            Map.Entry<String, Object> entry;
            Iterator<Map.Entry<String, Object>> i = actions.entrySet().iterator();
            while(i.hasNext()) {
                entry = i.next();
                ArrayList<SubscriberAction> a = mActions.get(entry.getKey());
                if(a != null) {
                    // drop the actions bound to this subscriber
                    Iterator<SubscriberAction> j = a.iterator();
                    while(j.hasNext()) {
                        if(j.next().getSubscriber() == s.getSubscriber()) j.remove();
                    }
                }
            }
        }
    }
    
    /**
     * Call subscriber target based on event object
     * @param event
     */
    public void call(Object event) {
        // A null event throws NullPointerException when its class is read.
        ArrayList<SubscriberAction> actions = null;
        
        // get event type name
        String eventType = event.getClass().getName();
        
        synchronized(this) {
            // check if there is subscriber using this event
            if(!mActions.containsKey(eventType)) return;
            // a copy, so that handlers may register or unregister while it is delivered
            actions = new ArrayList<SubscriberAction>(mActions.get(eventType));
        }
        
        // call all actions for this event
        SubscriberAction action;
        Iterator<SubscriberAction> i = actions.iterator();
        while(i.hasNext()) {
            action = i.next();
            // call the action on the target with the event as parameter
            action.invoke(event);
        }
    }
    
    /**
     * Scan for @Action defined methods in list of subscribers
     */
    private void findActions(Subscriber subscriber) {
        // Called only from register, inside its lock.
        Annotation[] declaredAnnotations;
        boolean foundAnnotation;
        Class<?>[] params;
        String eventType;
        ArrayList<SubscriberAction> actions;
        Iterator<SubscriberAction> i;
        SubscriberAction action;

        // get all subscriber's declared methods
        Method[] methods;
        try {
            // getDeclaredMethods leaves out inherited methods, so @Action methods declared in a
            // superclass are found only through the getMethods fallback, and only if they are
            // public.
            methods = subscriber.getSubscriber().getClass().getDeclaredMethods();
        }
        catch(Exception e) {
            // if there is no public access we get them from the methods array
            methods = subscriber.getSubscriber().getClass().getMethods();
        }
        
        // iterate them looking forl @Action
        for (Method m : methods) {
            foundAnnotation = false;
            // get current method's annotations
            declaredAnnotations = m.getDeclaredAnnotations();

            // iterate the annotations looking for @Action
            for (Annotation a : declaredAnnotations) {
                // getDeclaredAnnotations is used, so @Action must be placed on this method itself.
                if(a.annotationType() == Action.class) {
                    foundAnnotation = true;
                    break;
                }
            }

            // not found, go for a new round
            if(!foundAnnotation) continue;
            
            // retrieve the parameters
            params = m.getParameterTypes();

            // missing parameter, not an event
            if(params.length < 1) continue;

            // get the event type from method parameter
            eventType = params[0].getName();

            // if already contains actions for this event type, get it
            if(mActions.containsKey(eventType)) {
                actions = mActions.get(eventType);
              
                // iterate current action to to check if its a duplicated
                for(i = actions.iterator(); i.hasNext();) {
                    action = i.next();
               
                    if(action.getMethod() == m) {
                        Log.e(SyncActionBus.class.getSimpleName(), eventType + " already registered");
                        break;
                    }
                }
            } else {
                //event type has no actions yet, create it
                actions = new ArrayList<SubscriberAction>();
            }
            
            // store action reference
            actions.add(new SubscriberAction(m, subscriber.getSubscriber()));
            mActions.put(eventType, actions);
            // Records the type so that unregister knows which action lists to scan.
            subscriber.addAction(eventType, m);
        }
    }
}
