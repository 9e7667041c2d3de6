/*
 * Handles the console's call to change the access level. It queues a ChangeAccessControlLevelTask
 * on the shared TaskExecutor and returns the id that executeTask gives back, so the work does not
 * run on the calling thread.
 */
package com.jalvelio.agentservice.accessctrl;

import com.jalvelio.agentframework.accessctrl.AccessControlXmlRpc;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.tasks.TaskExecutor;

/** Serves {@link AccessControlXmlRpc}: queues a {@link ChangeAccessControlLevelTask}. */
public class AccessControlXmlRpcImpl implements AccessControlXmlRpc {

	@Override
	public String startChangeAccessLevelTask(int newLevel, String password) {
		return Manager.getInstance().get(TaskExecutor.class)
				.executeTask(new ChangeAccessControlLevelTask(password, newLevel));
	}
}
