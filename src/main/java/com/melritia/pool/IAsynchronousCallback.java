/*
 * The base task type, where subclasses override callback. PoolMgr writes the tag into m_tag.
 */
package com.melritia.pool;

public class IAsynchronousCallback 
{
    public String m_tag;
    public Object m_object;
    
    public void callback() {}
}
