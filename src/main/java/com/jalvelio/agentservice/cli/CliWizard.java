/*
 * Runs an interactive console setup, either of the agent's storage platform account or of the
 * remote management server, reading each answer as one line of standard input with a default shown
 * in brackets. The account wizard checks the entered details locally, then asks the running
 * service over RPC to start a create or reconnect task and polls that task until it is done. The
 * remote wizard writes each answer into the user settings and saves them. It then connects to the
 * service's local port to stop the RPC server and, when asked, start it again. Every prompt goes
 * through ask, which ends the wizard with an IOException once input runs out.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.agentframework.account.AccountDetailsValidation;
import com.jalvelio.agentframework.account.AccountDetailsValidationResponse;
import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TasksXmlRpc;
import com.jalvelio.util.setting.PropertyStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * The console wizards of "cli configure": "account" connects the agent to a new or existing storage platform
 * account (the service runs the account task), "remote" sets up the remote management XML-RPC server.
 */
public class CliWizard {

	private final MessageBundle messages;
	private final UserSettings userSettings;
	/**
	 * One reader over System.in serves every prompt; a BufferedReader reads ahead, so a fresh
	 * reader per prompt could swallow lines meant for the next prompt when input is piped.
	 */
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	public CliWizard(MessageBundle messages, UserSettings userSettings) {
		this.messages = messages;
		this.userSettings = userSettings;
	}

	/** Runs the wizard named "account" or "remote". */
	public void startWizard(String option) throws IOException {
		// The header names the requested wizard before the name is checked, so an unknown name
		// still prints it and then throws.
		System.out.println(messages.getString("B_5_NAME") + " - " + option + " configuration");
		if ("account".equals(option))
			configureAccount();
		else if ("remote".equals(option))
			configureRemote();
		else
			throw new IllegalArgumentException("Unknown configuration: " + option);
	}

	private void configureAccount() throws IOException {
		// The defaults store only suggests values for server, group and create key; an absent
		// property gives an empty default, which ask shows without brackets.
		Properties defaults = PropertyStore.getDefaultsPropertyStore().getPropertiesOrDefaults();
		String server = ask("Storage platform address", defaults.getProperty("SSL_SERVER", ""));
		String group = ask("Backup group", defaults.getProperty("GROUP_NAME", ""));
		String groupKey = ask("Backup group create key", defaults.getProperty("CREATE_KEY", ""));
		String account = ask("Account name", "");
		// askTwice offers no default, so two empty entries match and an empty password is
		// returned; any check of it is left to the validation below.
		String password = askTwice("Account password");
		String key = askTwice("Encryption key");
		AccountDetailsValidationResponse validation = AccountDetailsValidation.validate(server, group, groupKey,
				account, password, key);
		// Any response other than VALIDATED prints its message and ends the wizard before the
		// service is contacted.
		if (validation != AccountDetailsValidationResponse.VALIDATED) {
			System.out.println(validation.getMessage());
			return;
		}
		// The default answer is no, which reconnects to an existing account.
		boolean create = askYesNo("Create a new account (no: connect to an existing one)", false);
		// An unreachable service surfaces here as an IOException from client, before any task
		// starts.
		AccountXmlRpc accounts = client(AccountXmlRpc.class);
		// Both tasks take the same details and an empty extra-parameter map; the returned tracking
		// id is what the polling below asks about.
		String trackingId = create
				? accounts.startCreateAccountTask(server, group, groupKey, account, password, key,
						new HashMap<String, Object>())
				: accounts.startReconnectAccountTask(server, group, groupKey, account, password, key,
						new HashMap<String, Object>());
		System.out.println(create ? "Creating the account..." : "Connecting to the account...");
		String error = waitForTask(trackingId);
		// Only the code "0" counts as success; any other code, null included, is printed in the
		// failure message.
		System.out.println("0".equals(error) ? "The account is configured" : "The account could not be configured (error "
				+ error + "), see the service log");
	}

	/** Waits for the service's task and answers its error code ("0": success). */
	private static String waitForTask(String trackingId) throws IOException {
		// Polls once a second with no time limit until isTaskDone answers the string "true"; any
		// other answer keeps waiting.
		TasksXmlRpc tasks = client(TasksXmlRpc.class);
		try {
			while (!"true".equals(tasks.isTaskDone(trackingId)))
				Thread.sleep(1000);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it, while the wizard
			// itself reports an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the service", e);
		}
		// The error code is read only after the task reports done.
		return tasks.getTaskErrorCode(trackingId);
	}

	/**
	 * Turns RpcException into IOException, so both wizards end on one checked exception type.
	 */
	private static <T> T client(Class<T> rpcInterface) throws IOException {
		try {
			return RpcFacade.client(rpcInterface);
		} catch (RpcException e) {
			throw new IOException("Cannot reach the service: " + e.getMessage(), e);
		}
	}

	private void configureRemote() throws IOException {
		// Each question defaults to the setting's current value, so pressing Enter keeps it.
		boolean start = askYesNo("Start the remote management server", UserSetting.SERVICE_RPC_SERVER_START.getBoolean(userSettings));
		// Stored even when false, so answering no turns the server setting off.
		UserSetting.SERVICE_RPC_SERVER_START.setValue(userSettings, start);
		if (start) {
			// Repeats the port question until the answer parses as an int; an empty answer takes
			// the current port, which always parses.
			while (true) {
				try {
					UserSetting.SERVICE_RPC_SERVER_PORT.setValue(userSettings, Integer.parseInt(
							ask("Port", String.valueOf(UserSetting.SERVICE_RPC_SERVER_PORT.getInt(userSettings)))));
					break;
				} catch (NumberFormatException e) {
					System.out.println("The port is a number, please try again");
				}
			}
			boolean bindAll = askYesNo("Listen on all addresses", UserSetting.SERVICE_RPC_SERVER_BINDALL.getBoolean(userSettings));
			UserSetting.SERVICE_RPC_SERVER_BINDALL.setValue(userSettings, bindAll);
			// The address is asked only when not listening on all addresses; otherwise the stored
			// address is left as it was.
			if (!bindAll)
				UserSetting.SERVICE_RPC_SERVER_ADDRESS.setValue(userSettings,
						ask("Address", UserSetting.SERVICE_RPC_SERVER_ADDRESS.getString(userSettings)));
			UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.setValue(userSettings, askYesNo(
					"Allow the storage platform access", UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getBoolean(userSettings)));
			boolean custom = askYesNo("Allow access with a user name and password",
					UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.getBoolean(userSettings));
			UserSetting.SERVICE_RPC_SERVER_ALLOWCUSTOMACCESS.setValue(userSettings, custom);
			if (custom) {
				UserSetting.SERVICE_RPC_SERVER_USER.setValue(userSettings,
						ask("User name", UserSetting.SERVICE_RPC_SERVER_USER.getString(userSettings)));
				// Only the hash from XmlRpcUtils.getPasswordHash is stored; the password has no
				// default, so each run with user name access on sets the password anew.
				UserSetting.SERVICE_RPC_SERVER_PASS.setValue(userSettings, XmlRpcUtils.getPasswordHash(askTwice("Password")));
			}
		}
		// Settings are saved before the service is contacted, so they stay saved even if the
		// connection below fails.
		userSettings.save();
		ClientComms service = new ClientComms(userSettings.getString("service.address", "127.0.0.1"),
				UserSetting.SERVICE_PORT.getInt(userSettings));
		try {
			// The server is stopped in both cases, so yes starts it again after the settings were
			// saved and no leaves it stopped; startRPCServer's answer is printed.
			service.stopRPCServer();
			System.out.println(start ? "Remote management server: " + service.startRPCServer()
					: "Remote management server stopped");
		} finally {
			// Disconnects even when stopping or starting the server throws.
			service.disconnect();
		}
	}

	private String ask(String prompt, String defaultValue) throws IOException {
		System.out.print(prompt + (defaultValue.isEmpty() ? "" : " [" + defaultValue + "]") + ": ");
		String line = in.readLine();
		// readLine gives null at end of input; throwing here keeps the retry loops from spinning
		// forever on closed input.
		if (line == null)
			throw new IOException("No more input");
		line = line.trim();
		// Answers are trimmed, and a blank answer returns the default.
		return line.isEmpty() ? defaultValue : line;
	}

	private String askTwice(String prompt) throws IOException {
		while (true) {
			String value = ask(prompt, "");
			// The first entry is read before the confirmation; if they differ, both are asked
			// again.
			if (value.equals(ask(prompt + " (again)", "")))
				return value;
			System.out.println("The entries differ, please try again");
		}
	}

	private boolean askYesNo(String prompt, boolean defaultValue) throws IOException {
		String answer = ask(prompt + " (y/n)", defaultValue ? "y" : "n");
		// Any answer starting with y or Y is yes, any other non-blank answer is no, and a blank
		// answer gives the default "y" or "n".
		return answer.toLowerCase().startsWith("y");
	}
}
