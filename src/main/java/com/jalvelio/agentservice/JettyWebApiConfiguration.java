package com.jalvelio.agentservice;

import com.jalvelio.agentservice.web.WebConfig;
import com.google.common.base.Preconditions;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JettyWebApiConfiguration extends AnnotationConfiguration
{
    private final ApplicationContext rootApplicationContext;

    public JettyWebApiConfiguration(ApplicationContext rootApplicationContext)
    {
        Preconditions.checkNotNull(rootApplicationContext, "rootApplicationContext");
        this.rootApplicationContext = rootApplicationContext;
    }

    /**
     * Beans missing from the child context are looked up in the parent. The package name passed as
     * config location is scanned for annotated configuration classes.
     */
    private AnnotationConfigWebApplicationContext createWebApiContext(ApplicationContext parentContext)
    {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        appContext.setParent(parentContext);
        appContext.setConfigLocation(WebConfig.class.getPackage().getName());

        return appContext;
    }
    
    private ServletHolder registerWebApiHolder(WebApplicationContext webApiContext)
    {
        DispatcherServlet servlet = new DispatcherServlet(webApiContext);
        
        ServletHolder holder = new ServletHolder("api", servlet);
        // A positive init order makes Jetty initialize this servlet when the context starts rather
        // than on the first request.
        holder.setInitOrder(2);
        
        return holder;
    }

    @Override
    public void preConfigure(WebAppContext webAppContext) throws Exception
    {
        // The superclass runs first, so its annotation setup is done before the path, servlet and
        // listener are added.
        super.preConfigure(webAppContext);

        webAppContext.setContextPath("/v1");

        // Turns off directory listings from Jetty's default servlet in this context.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        
        WebApplicationContext webApiContext = createWebApiContext(rootApplicationContext);
        
        webAppContext.addServlet(registerWebApiHolder(webApiContext), "/*");

        // The listener initializes the given context at web app startup, before the servlet is
        // initialized, so the DispatcherServlet receives an already refreshed context.
        webAppContext.addEventListener(new ContextLoaderListener(webApiContext));
    }
}
