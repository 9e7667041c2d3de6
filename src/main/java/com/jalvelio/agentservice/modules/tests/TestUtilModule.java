/*
 * Plugin module that exposes the test utilities. On init it registers one RpcTestService under the
 * RPC name "test" and registers the command classes through IcliTestSupport. The RPC service is
 * built with the TaskProcessor injected into the constructor, so tasks started over RPC go to that
 * processor. stop does nothing, and the module reports no support for multiple backup sets.
 */
package com.jalvelio.agentservice.modules.tests;

import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.xmlrpc.XmlRpcSupport;
import com.jalvelio.agentservice.tasks.TaskProcessor;

import org.springframework.beans.factory.annotation.Autowired;

@A5Module(uid = 4102, shortName = "Test", description = "Exposes internal test utils")
public class TestUtilModule extends ModuleBase {
	private final TaskProcessor processor;

	@Autowired
	public TestUtilModule(TaskProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void init() throws PluginException {
		// A single service instance is built per init call, and the RPC registration callback
		// hands out that same instance.
		RpcTestService testService = new RpcTestService(processor);
		addInterfaceSupport(XmlRpcSupport.class, new XmlRpcSupport() {
			@Override
			public void registerRpcInterfaces(Register register) {
				register.localRpcObject(RpcTestService.class, testService,"test");
			}
		});
		addInterfaceSupport(IcliSupport.class, new IcliTestSupport());
	}

	@Override
	public void stop() {

	}

	public boolean supportMultipleBackupSets() {
		return false;
	}
}
