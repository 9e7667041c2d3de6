package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.RootApplicationContextSingleton;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.springframework.context.ApplicationContext;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebAppInitializer
    implements WebApplicationInitializer
{
    @Override 
    public void onStartup(ServletContext container) throws ServletException {
        ApplicationContext parentContext = RootApplicationContextSingleton.getInstance().getApplicationContext();
	AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
	appContext.setParent(parentContext);
        appContext.setConfigLocation(WebConfig.class.getName());
        ServletRegistration.Dynamic registration = container.addServlet("dispatcher", new DispatcherServlet(appContext));
	// Order 2 starts this servlet after the XML-RPC servlet, which LocalXmlRpcAppInitializer
	// registers with order 1.
	registration.setLoadOnStartup(2);
	registration.addMapping("/v1/*");
    }
}
