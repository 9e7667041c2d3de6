package com.jalvelio.agentservice;

import com.jalvelio.agentservice.xmlrpc.LocalXmlRpcServlet;
import com.google.common.base.Preconditions;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

public class JettyXmlRpcConfiguration extends AnnotationConfiguration
{
    private final ApplicationContext applicationContext;

    public JettyXmlRpcConfiguration(ApplicationContext applicationContext)
    {
        Preconditions.checkNotNull(applicationContext, "applicationContext");
        this.applicationContext = applicationContext;
    }

    private ServletHolder registerXmlRpcHolder(ApplicationContext applicationContext)
    {
        LocalXmlRpcServlet localXmlRpcServlet = new LocalXmlRpcServlet(applicationContext);

        ServletHolder holder = new ServletHolder("xmlrpc", localXmlRpcServlet);
        // Init order 1 makes Jetty load the servlet eagerly when the context starts instead of on
        // the first call.
        holder.setInitOrder(1);

        return holder;
    }

    @Override
    public void preConfigure(WebAppContext context) throws Exception
    {
        super.preConfigure(context);

        context.setContextPath("/xmlrpc");

        context.addServlet(registerXmlRpcHolder(applicationContext), "/*");
    }
}
