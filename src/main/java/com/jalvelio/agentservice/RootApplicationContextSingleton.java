/*
 * Holds a single process-wide reference to the Spring application context. The one instance
 * records itself in a static field when constructed and then receives the context through
 * ApplicationContextAware. getInstance throws until construction has happened, and
 * getApplicationContext returns null until the context has been injected.
 */
package com.jalvelio.agentservice;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RootApplicationContextSingleton implements ApplicationContextAware
{
    private static RootApplicationContextSingleton instance;
    
    private ApplicationContext applicationContext;
    
    public static RootApplicationContextSingleton getInstance()
    {
        if(instance == null)
        {
            throw new IllegalStateException("Root application context not initialized!");
        }
        
        return instance;
    }
    
    public RootApplicationContextSingleton()
    {
        // A second construction throws, so getInstance always returns the first instance created.
        if(instance != null)
        {
            throw new IllegalStateException("Root application context singleton should be only created once!");
        }
        
        instance = this;
    }
    
    public ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext ac) throws BeansException
    {
        applicationContext = ac;
    }
}
