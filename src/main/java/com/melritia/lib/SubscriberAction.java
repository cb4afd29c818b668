package com.melritia.lib;

import java.lang.reflect.Method;

public class SubscriberAction {
    private Method mMethod;
    private Object mSubscriber;
    
    /**
     * Constructor
     */
    public SubscriberAction(Method method, Object subscriber) {
        this.mMethod = method;
        // declared methods may be private
        this.mMethod.setAccessible(true);
        this.mSubscriber = subscriber;
    }
    
    /**
     * Returns the action method
     * @return
     */
    public Method getMethod() {
        return mMethod;
    }

    /**
     * Returns the target object
     * @return
     */
    public Object getSubscriber() {
        return mSubscriber;
    }

    /**
     * Exceptions, including ones thrown by the target, are printed and swallowed, so the remaining
     * actions still run.
     */
    public void invoke(Object event) {
        try {
            // Call the target method using the current event
            mMethod.invoke(mSubscriber, event);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
