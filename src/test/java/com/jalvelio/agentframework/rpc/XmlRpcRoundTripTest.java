package com.jalvelio.agentframework.rpc;

import static org.junit.Assert.assertEquals;

import com.jalvelio.agentframework.rpc.apache.xmlrpc3.XmlRpcHandlerRegistry;
import com.jalvelio.agentframework.xmlrpc.RpcImplemented;
import com.jalvelio.agentservice.xmlrpc.LocalXmlRpcServlet;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class XmlRpcRoundTripTest {

	@RpcImplemented(handler = "echo")
	public interface Echo {
		String join(List<String> parts, long count);
	}

	public static class EchoImpl implements Echo {
		@Override
		public String join(List<String> parts, long count) {
			// E.g. ["a", "b"] with 5000000000 gives "a+bx5000000000".
			return String.join("+", parts) + "x" + count;
		}
	}

	/** The real servlet, with only the test handler registered. */
	static class TestServlet extends LocalXmlRpcServlet {
		private static final long serialVersionUID = 1L;

		TestServlet() {
			super(null);
		}

		@Override
		protected void registerMappings(XmlRpcHandlerRegistry registry) throws XmlRpcException {
			try {
				// registerMappings may only throw XmlRpcException, so the RpcException from
				// register is wrapped.
				registry.register(Echo.class, EchoImpl.class, new EchoImpl(), null);
			} catch (RpcException e) {
				throw new XmlRpcException("register", e);
			}
		}
	}

	@Test
	public void callReachesTheRegisteredObjectThroughServletAndClientFactory() throws Exception {
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; getLocalPort reads it after start.
		connector.setPort(0);
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new TestServlet()), "/xmlrpc/*");
		jetty.setHandler(context);
		jetty.start();
		try {
			Echo echo = RpcFacade.getInstance(connector.getLocalPort())
					.getClientFactory(InetAddress.getLoopbackAddress(), null, null).getInstance(Echo.class, null);
			// 5000000000 is above the int maximum of 2147483647, so the answer shows that the long
			// crosses the call unchanged.
			assertEquals("a+bx5000000000", echo.join(Arrays.asList("a", "b"), 5000000000L));
		} finally {
			// Stopping in finally shuts the server down even when the call or the assertion fails.
			jetty.stop();
		}
	}
}
