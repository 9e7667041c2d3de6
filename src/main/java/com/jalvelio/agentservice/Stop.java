/*
 * Asks a running service to shut down by connecting to its local comms port, read from the same
 * user property store where Start records service.port.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.util.setting.PropertiesWrapper;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class for stopping the Backup Service (shutting it down).
 */
public class Stop
{
	//Log4J Logger from the module
	private static final Logger logger = Logger.getLogger(Stop.class);

  public Stop()
  {
    String stopAddr = "127.0.0.1";
    int port = 10100;
    Properties properties = PropertyStore.getUserPropertyStore().getPropertiesOrDefaults();

    PropertiesWrapper props = new PropertiesWrapper(properties);

    stopAddr = props.getString("service.address", "127.0.0.1");
    port = props.getInt("service.port", port);

    ClientComms comms;

    try
    {
      comms = new ClientComms(stopAddr, port);
      comms.stopService();
    }
    catch(IOException io)
    {
        // An IOException, such as nothing listening on the port, is reported as already stopped;
        // the info line below is logged in either case.
        System.err.println("address:" + stopAddr + ", port:" + port);
       System.err.println("Service already stopped");
       logger.warn("IOException", io);
    }
    logger.info("Service stopped");
  }

  public static void main(String[] args)
  {
    new Stop();
  }

}
