/*
 * Spring configuration that wires the service's local endpoints: a ServerConnection backed by the
 * injected ServiceImpl, and an embedded Jetty server. The server binds to localhost on a port read
 * from user settings, and Spring drives both beans through their named init/start and close/stop
 * methods. Each request passes through a HandlerList: first the XML-RPC context at "/xmlrpc", then
 * the web API context at "/v1", then a resource handler. That handler serves index.html and a few
 * static file types from the working directory and prefers copies under "/brand". Both web
 * contexts receive the same injected application context.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.localcomms.ServerConnection;
import com.jalvelio.agentframework.settings.UserSetting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MainApplicationContext
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MainApplicationContext.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ServiceImpl service;

    /**
     * Spring calls init after the bean is created and close when the context shuts down.
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    public ServerConnection serverConnection() throws Exception
    {
        ServerConnection connection = new ServerConnection();
        connection.setService(service);
        return connection;
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    public Server localServer()
    {
        HttpConfiguration configuration = new HttpConfiguration();
        configuration.setSecureScheme("https");
        // Only a plain HTTP connection factory is created below, so these settings describe a
        // secure endpoint without opening one.
        configuration.setSecurePort(8443);
        configuration.setOutputBufferSize(32768);
        configuration.setRequestHeaderSize(8192);
        configuration.setResponseHeaderSize(8192);
        configuration.setSendServerVersion(true);
        configuration.setSendDateHeader(false);
        configuration.setHeaderCacheSize(512);
        // ForwardedRequestCustomizer makes Jetty take the request's scheme, host and client
        // address from X-Forwarded-* headers when they are present.
        configuration.setCustomizers(Lists.<HttpConfiguration.Customizer>newArrayList(new ForwardedRequestCustomizer()));

        Server server = new Server();

        ConnectionFactory connectionFactory = new HttpConnectionFactory(configuration);

        // The three nulls select Jetty's default executor, scheduler and buffer pool. The two ones
        // give a single acceptor thread and a single selector thread.
        ServerConnector connector = new ServerConnector(
              server,
              null, null, null,
                    1, 1,
                    connectionFactory);
        // Long.MAX_VALUE >> 2 is about 2.3e18 ms, so idle connections are effectively never
        // closed. Shifting by two leaves headroom, so adding this value to a current timestamp
        // cannot overflow a long.
        connector.setIdleTimeout(Long.MAX_VALUE >> 2);
        // Binding to "localhost" means only connections from this machine are accepted.
        connector.setHost("localhost");
        connector.setPort(
              UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(Manager.getInstance().getCoreFactory().getUserSettings()));

        server.setConnectors(new Connector[] {connector});

        HandlerList handlers = new HandlerList();
        // HandlerList tries the handlers in this order and stops at the first one that marks the
        // request handled. The static handler therefore sees only requests that neither web
        // context took.
        handlers.setHandlers(new Handler[] {
              getXmlRpcContextHandler(),
              getWebApiContextHandler(),
              getStaticResourcesHandler(),
        });

        server.setHandler(handlers);

        return server;
    }

    private Handler getXmlRpcContextHandler()
    {
        WebAppContext context = new WebAppContext();
        context.setConfigurations(new org.eclipse.jetty.webapp.Configuration[]{
              new JettyXmlRpcConfiguration(applicationContext),
        });

        // Lets "/xmlrpc" without a trailing slash reach the servlet instead of being redirected to
        // "/xmlrpc/".
        context.setAllowNullPathInfo(true);

        return context;
    }

    private Handler getWebApiContextHandler()
    {
        WebAppContext context = new WebAppContext();
        context.setConfigurations(new org.eclipse.jetty.webapp.Configuration[]{
              new JettyWebApiConfiguration(applicationContext),
        });

        return context;
    }

    private Handler getStaticResourcesHandler()
    {
        ResourceHandler resourceHandler = new ResourceHandler() {

            // Only files with these suffixes, plus "/index.html", are ever served by this handler.
            private final List<String> extensions = Arrays.asList(".ico", ".css", ".png", ".gif");

            // Suffix test ignores case: "/img/LOGO.PNG" matches ".png", while "/a.js" matches
            // nothing and returns false. The length guard prevents a negative substring start for
            // targets shorter than the extension, such as "/a".
            private boolean matched(String target)
            {
                if("/index.html".equalsIgnoreCase(target)) {
                    return true;
                }

                for (String extension : extensions)
                {
                    if(target.length() < extension.length())
                    {
                        continue;
                    }

                    String targetExt = target.substring(target.length() - extension.length());
                    if(targetExt.equalsIgnoreCase(extension))
                    {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
            {
                // A request already handled earlier in the list is left alone.
                if(baseRequest.isHandled())
                {
                    return;
                }

                // The bare root is rewritten so that "/" serves index.html.
                if("/".equals(target))
                {
                    target = "/index.html";
                }

                // Non-matching targets return without marking the request handled, so no content
                // is served for them here.
                if(!matched(target))
                {
                    return;
                }

                LOGGER.debug("Serving static content at: {}", target);

                super.handle(target, baseRequest, request, response);
            }

            // Prefers a file under "/brand" when one exists for the requested path
            private String resolvePath(String path)
            {
                try {
                    Resource base = getBaseResource();
                    if (base == null) {
                        return path;
                    }

                    // For "/logo.png" this tests "/brand/logo.png" against the resource base. The
                    // branded path is returned only if it exists and is not a directory. Any
                    // exception, such as one raised for a path canonicalPath cannot resolve, falls
                    // through to the unbranded path.
                    String testPath = "/brand" + path;
                    Resource r = base.addPath(URIUtil.canonicalPath(testPath));
                    if (!r.exists() || r.isDirectory()) {
                        return path;
                    }

                    return testPath;
                } catch (Exception e) {
                    LOGGER.trace("Branded path test failed", e);
                }

                return path;
            }

            @Override
            public Resource getResource(String path)
            {
                // Every resource lookup goes through resolvePath, so a branded file takes
                // precedence over the default file of the same name.
                return super.getResource(resolvePath(path));
            }
        };

        resourceHandler.setDirectoriesListed(false);
        // "." resolves against the process working directory, and directory listings are disabled
        // above.
        resourceHandler.setResourceBase(".");

        return resourceHandler;
    }
}
