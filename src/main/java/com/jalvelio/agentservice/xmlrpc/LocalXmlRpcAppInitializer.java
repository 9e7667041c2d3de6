package com.jalvelio.agentservice.xmlrpc;

import com.jalvelio.agentservice.RootApplicationContextSingleton;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.springframework.context.ApplicationContext;
import org.springframework.web.WebApplicationInitializer;

public class LocalXmlRpcAppInitializer
    implements WebApplicationInitializer
{
    @Override
    public void onStartup(ServletContext container) throws ServletException {
        ApplicationContext applicationContext = RootApplicationContextSingleton.getInstance().getApplicationContext();
	// The servlet instance is a root-context bean, so the root context must exist before the
	// container starts.
	LocalXmlRpcServlet servlet = applicationContext.getBean(LocalXmlRpcServlet.class);
	ServletRegistration.Dynamic registration = container.addServlet("xmlrpc", servlet);
	// Load order 1 makes the container start it first, so its handlers are registered at startup
	// rather than on the first call.
	registration.setLoadOnStartup(1);
	registration.addMapping("/xmlrpc/*");
    }
}
