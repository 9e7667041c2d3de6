/*
 * Module that shares one PauseControl between the backup event stream, through a
 * PausePointBackupEventListener, and an RPC object registered under the name pause. Because of
 * this, remote calls and backup threads act on the same pause state.
 */
package com.jalvelio.agentservice.modules.pause;

import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.xmlrpc.XmlRpcSupport;
import com.jalvelio.agentservice.tasks.TaskProcessor;

import org.springframework.beans.factory.annotation.Autowired;

@A5Module(uid= 4099, shortName="Pause", description="Pauses at specified events")
public class PausePlugin extends ModuleBase {
    private final TaskProcessor processor;

    @Autowired
    public PausePlugin(TaskProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void init() throws PluginException {
        // A new control is created on each init call and captured by both the listener and the
        // anonymous RPC registration below.
        final PauseControl control = new PauseControl();

        apiManager.getCoreFactory().getBackupEventDispatcher().add(new PausePointBackupEventListener(control));
        addInterfaceSupport(XmlRpcSupport.class, new XmlRpcSupport() {
            @Override
            public void registerRpcInterfaces(Register register) {
                register.localRpcObject(PauseService.class, new PauseService(control, processor), "pause");
            }
        });
    }

    @Override
    public void stop() {
    }

    public boolean supportMultipleBackupSets() {
        return false;
    }
}
