/*
 * Serves the agent's local XML-RPC API as a servlet built on the Apache XML-RPC library. The
 * library's servlet calls newXmlRpcServer to configure the server and newXmlRpcHandlerMapping to
 * build the handler mapping. The latter calls registerMappings, which takes the service, process
 * and task-processor beans from the Spring context given to the constructor, plus user settings
 * and the index store from Manager. It registers each RPC interface with its implementation, some
 * under a name. Plugins found through the service's plugin query then add their own interfaces
 * through a callback that writes into the same registry.
 */
package com.jalvelio.agentservice.xmlrpc;

import com.jalvelio.agentframework.accessctrl.AccessControlXmlRpc;
import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.cache.Cache;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.indexing.IndexingControlI;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.logging.Logging;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.AdvancedConverterFactory;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.AdvancedHandlerMapping;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.CustomTypeFactory;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.XmlRpcHandlerRegistry;
import com.jalvelio.agentframework.search.SearchXmlRpc;
import com.jalvelio.agentframework.selection.BackupSelectionRpc;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.old.FilterManagerRpcI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.storedbackups.StoredBackupsXmlRpc;
import com.jalvelio.agentframework.tasks.TaskObjectMarshaller;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.TasksXmlRpc;
import com.jalvelio.agentframework.xmlrpc.XmlRpcSupport;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.accessctrl.AccessControlXmlRpcImpl;
import com.jalvelio.agentservice.account.AccountManager;
import com.jalvelio.agentservice.backup.indexing.DefaultIndexingControl;
import com.jalvelio.agentservice.backuptree.FilterManagerLocalRpcAdapter;
import com.jalvelio.agentservice.backuptree.remote.BackupSelectionRpcImpl;
import com.jalvelio.agentservice.cache.CacheImpl;
import com.jalvelio.agentservice.collector.BackupTreeService;
import com.jalvelio.agentservice.healthcheck.HealthCheckXmlRpc;
import com.jalvelio.agentservice.healthcheck.HealthCheckXmlRpcImpl;
import com.jalvelio.agentservice.logging.LoggingImpl;
import com.jalvelio.agentservice.process.ProcessXmlRpc;
import com.jalvelio.agentservice.search.SearchXmlRpcImpl;
import com.jalvelio.agentservice.settings.UserSettingsServiceImpl;
import com.jalvelio.agentservice.storedbackups.StoredBackupsXmlRpcImpl;
import com.jalvelio.agentservice.tasks.DefaultTaskObjectMarshaller;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TasksXmlRpcImpl;

import javax.servlet.ServletConfig;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.metadata.XmlRpcSystemImpl;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.springframework.context.ApplicationContext;

public class LocalXmlRpcServlet
    extends XmlRpcServlet
{
    private static final Logger log4j = Logger.getLogger(LocalXmlRpcServlet.class);

    /**
     * Source of the backupService, processXmlRpc and taskProcessor beans; it must hold them by the
     * time the handler mapping is built.
     */
    private final ApplicationContext applicationContext;

    /**
     * The context is passed in rather than looked up, and LocalXmlRpcAppInitializer obtains this
     * servlet as a bean of the root context.
     */
    public LocalXmlRpcServlet(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    @Override
    protected XmlRpcServletServer newXmlRpcServer(final ServletConfig pConfig) throws XmlRpcException
    {
        XmlRpcServletServer xmlRpcServletServer = new XmlRpcServletServer();
        XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl)xmlRpcServletServer.getConfig();
        // Extensions allow values beyond the standard XML-RPC types, and with exceptions enabled,
        // server-side exceptions travel back to the client as faults carrying the exception.
        serverConfig.setEnabledForExtensions(true);
        serverConfig.setEnabledForExceptions(true);
        serverConfig.setContentLengthOptional(true);
        serverConfig.setEncoding("UTF-8");
        serverConfig.setKeepAliveEnabled(true);
        // Values are parsed and written through the framework's CustomTypeFactory, which is bound
        // to this server.
        xmlRpcServletServer.setTypeFactory(new CustomTypeFactory(xmlRpcServletServer));
        return xmlRpcServletServer;
    }

    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException
    {
        AdvancedHandlerMapping mapping = new AdvancedHandlerMapping();
        // The authentication handler and request-processor factory come from the base servlet. The
        // factory is set only when non-null, so the mapping otherwise keeps its own default.
        mapping.setAuthenticationHandler(getAuthenticationHandler());

        final RequestProcessorFactoryFactory requestProcessorFactoryFactory = getRequestProcessorFactoryFactory();

        if (requestProcessorFactoryFactory != null) {
            mapping.setRequestProcessorFactoryFactory(requestProcessorFactoryFactory);
        }

        mapping.setTypeConverterFactory(AdvancedConverterFactory.getInstance());
        // Permits handler methods that return void, which plain XML-RPC has no result type for.
        mapping.setVoidMethodEnabled(true);

        XmlRpcUtils.init();

        // Adds the library's system.* introspection handlers, such as system.listMethods, to the
        // same mapping as the application handlers.
        XmlRpcSystemImpl.addSystemHandler(mapping);
        // The registry writes into the mapping it wraps, so the mapping returned below carries
        // every handler registerMappings adds. A failure there aborts the mapping with
        // XmlRpcException.
        final XmlRpcHandlerRegistry mapper = new XmlRpcHandlerRegistry(mapping);
        registerMappings(mapper);

        return mapping;
    }

    @SuppressWarnings("unchecked")
    protected void registerMappings(final XmlRpcHandlerRegistry registry) throws XmlRpcException
    {
        // These lookups sit outside the try block, so a missing bean or wrong type throws Spring's
        // own exception before any handler is registered.
        ServiceImpl service = applicationContext.getBean("backupService", ServiceImpl.class);
        // A single proxy around the service backs the main interface and also supplies the
        // selection and filter-manager objects registered below.
        RpcServiceProxy mainProxy = new RpcServiceProxy(service);

        ProcessXmlRpc processXmlRpc = applicationContext.getBean("processXmlRpc", ProcessXmlRpc.class);

        TaskProcessor taskProcessor = applicationContext.getBean("taskProcessor", TaskProcessor.class);
        // The result provider comes from the same processor that the health-check, tasks and
        // stored-backups handlers receive.
        TaskResultProvider taskResultProvider = taskProcessor.getResultProvider();
        TaskObjectMarshaller taskObjectMarshaller = new DefaultTaskObjectMarshaller();

        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

        IndexStore indexStore = Manager.getInstance().get(IndexStore.class);

        try
        {
            // The main services interface is registered twice over the same proxy, once without a
            // name and once named service; the selection interface is doubled the same way.
            registry.register(MainRpcServices.class, RpcServiceProxy.class, mainProxy, null);
            registry.register(MainRpcServices.class, RpcServiceProxy.class, "service", mainProxy, null);
            registry.register(Cache.class, CacheImpl.class, new CacheImpl(), null);
            registry.register(Logging.class, LoggingImpl.class, new LoggingImpl(), null);
            registry.register(BackupSelectionRpc.class, BackupSelectionRpcImpl.class, mainProxy.getBackupSelectionRpc(), null);
            registry.register(BackupSelectionRpc.class, BackupSelectionRpcImpl.class, "selection", mainProxy.getBackupSelectionRpc(), null);
            registry.register(FilterManagerRpcI.class, FilterManagerLocalRpcAdapter.class, "filterManager", mainProxy.getFilterManagerRpc(), null);
            registry.register(UserSettings.class, UserSettingsServiceImpl.class, "usersettings", settings, null);
            // Here only the implementing class is passed, with no object built in this method.
            registry.register(AccountXmlRpc.class, AccountManager.class, null, null);

            registry.register(Service.class, ServiceImpl.class, null, service, null);
            registry.register(SelectionTreeI.class, BackupTreeService.class, "BackupTree", BackupTreeService.getInstance(), null);
            registry.register(IndexingControlI.class, DefaultIndexingControl.class, "IndexingControl", DefaultIndexingControl.getInstance(), null);
            registry.register(ProcessXmlRpc.class, ProcessXmlRpc.class, "process", processXmlRpc, null);
            registry.register(AccessControlXmlRpc.class, AccessControlXmlRpcImpl.class, null, null);
            registry.register(SearchXmlRpc.class, SearchXmlRpcImpl.class, null, null);
            HealthCheckXmlRpc healthCheckXmlRpc = new HealthCheckXmlRpcImpl(taskProcessor);
            registry.register(HealthCheckXmlRpc.class, HealthCheckXmlRpcImpl.class, healthCheckXmlRpc, null);
            registry.register(TasksXmlRpc.class, TasksXmlRpcImpl.class, new TasksXmlRpcImpl(taskProcessor, taskResultProvider, taskObjectMarshaller), null);
            registry.register(StoredBackupsXmlRpc.class, StoredBackupsXmlRpcImpl.class, new StoredBackupsXmlRpcImpl(taskProcessor, indexStore), null);
            // This callback is handed to each plugin. localRpcObject registers a ready object with
            // its interface as both the interface and the implementation type, while localRpcClass
            // registers only an implementing class. A failing registration is logged and skipped,
            // so the remaining plugin interfaces still get registered.
            XmlRpcSupport.Register registerHandle = new XmlRpcSupport.Register()
            {
                @Override
                public <T> void localRpcObject(Class<T> pInterface, T implementingObject, String locaPrefix)
                {
                    try
                    {
                        registry.register(pInterface, pInterface, locaPrefix, implementingObject, null);
                    }
                    catch (RpcException pE)
                    {
                        log4j.error("Error registering XML-RPC object with interface " + pInterface.getSimpleName(), pE);
                    }
                }

                @Override
                public <T> void localRpcClass(Class<T> pInterface, Class<? extends T> implementingClass, String locaPrefix)
                {
                    try
                    {
                        registry.register(pInterface, implementingClass, locaPrefix, null, null);
                    }
                    catch (RpcException pE)
                    {
                        log4j.error("Error registering XML-RPC class with interface " + pInterface.getSimpleName(), pE);
                    }
                }
            };

            //registration of xmlrpc-interfaces from the plugins
            for (XmlRpcSupport pluginXmlRpcSupport : service.getPluginQuery().it(XmlRpcSupport.class))
            {
                pluginXmlRpcSupport.registerRpcInterfaces(registerHandle);
            }
        }
        catch (Exception e)
        {
            // Any RpcException from the built-in registrations, or any exception thrown out of a
            // plugin's registerRpcInterfaces, stops registration at that point and is rethrown
            // wrapped. Failures inside the callback's own register calls never reach here because
            // the callback catches them.
            throw new XmlRpcException("Failed to register handlers.", e);
        }
    }
}
