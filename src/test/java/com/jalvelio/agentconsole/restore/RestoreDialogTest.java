/*
 * Backs up a folder of seeded random and text content through a ServiceProcess and an SpServer,
 * then runs Console in a JVM of its own that drives the GUI to restore the folder and to start a
 * second backup. The test then compares the restored bytes with the originals. Console reports its
 * outcome only through its exit code: 0 on success, 1 after printing any Throwable. Both JVMs
 * share the static helpers below: waitFor polls, edt runs code on the event thread, find and
 * showing locate components, and lastLog reads the newest log.
 */
package com.jalvelio.agentconsole.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jalvelio.agentconsole.boot.GuiMain;
import com.jalvelio.agentframework.gui.tasks.GenericProgressDialog;
import com.jalvelio.agentframework.restore.RestoreNodeInfo;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.ServiceProcess;
import com.jalvelio.stubs.spserver.SpServer;

/**
 * A folder backed up through the storage platform stand-in, restored through the console (in a process of its own,
 * under a display such as Xvfb): selected in the restore tree, restored to a folder chosen in the restore dialog; then
 * backed up again from the console, whose progress dialog ends on the backup's own last text.
 */
public class RestoreDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void folderRestoredThroughTheRestoreDialogIsEqual() throws Exception {
		// Assume makes the test skipped rather than failed when no display is set, since the
		// console opens real windows.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		File install = folder.newFolder("install");
		// src does not exist yet; the mkdirs of src/sub below creates both levels.
		File src = new File(folder.newFolder("data"), "src");
		File out = new File(folder.getRoot(), "out");
		byte[] bin = new byte[200000];
		// The fixed seed gives the same 200000 bytes on every run.
		new Random(1).nextBytes(bin);
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "sub/b.bin").toPath(), bin);
		Files.write(new File(src, "a.txt").toPath(), "first".getBytes("UTF-8"));

		ServiceProcess agent = new ServiceProcess(install);
		SpServer sp = new SpServer(Collections.singletonMap("grp", "gkey"), 5, 6, 0);
		// The finally block kills the agent and closes the server even when a step or assert
		// fails.
		try {
			sp.install(install);
			agent.start();
			agent.icli("account create " + sp.getServer() + " grp gkey alice Passw0rd1 Secretkey1", 2000);
			// waitFor treats null as "not yet", so the false branch maps to null and polling
			// continues for up to 180 × 500 ms = 90 s.
			waitFor(() -> agent.icli("account info", 2000).contains("Account Name : alice") ? true : null);
			agent.icli("selection include " + src, 2000);
			agent.icli("backup initiate", 2000);
			// Waits for any "Backup status" line and only then checks for success, so a failed
			// backup fails the assert below instead of timing out.
			waitFor(() -> lastLog(install, ".log").contains("Backup status") ? true : null);
			assertTrue(lastLog(install, ".log").contains("Backup was successful"));

			String name = Console.class.getName();
			// The source and target folders reach Console as args[0] and args[1].
			Process console = agent.java(name, src.getPath(), out.getPath()).start();
			assertTrue("the console ends", console.waitFor(120, TimeUnit.SECONDS));
			// The console's captured output is the message, so a failing exit shows its stack
			// trace.
			assertEquals(agent.output(name), 0, console.exitValue());
			// The restore recreates src's full path beneath out: for src /tmp/j/data/src the file
			// is expected at out/tmp/j/data/src/sub/b.bin.
			assertArrayEquals(bin, Files.readAllBytes(new File(out, src + "/sub/b.bin").toPath()));
			assertArrayEquals("first".getBytes("UTF-8"), Files.readAllBytes(new File(out, src + "/a.txt").toPath()));
		} finally {
			agent.kill();
			sp.close();
		}
	}

	/** The console started by GuiMain on its restore page: restores the folder args[0] into the folder args[1]. */
	public static class Console {
		/**
		 * System.exit is needed on both paths because the Swing threads would otherwise keep this
		 * JVM running.
		 */
		public static void main(String[] args) throws Exception {
			try {
				GuiMain.main(new String[] { "x", "-min", "-showrestore" });
				JFrame main = waitFor(() -> showing(JFrame.class));
				// The frame may hold more than one RestorePanelImpl; only the showing one is
				// taken, and the component walk runs through edt so Swing state is read on the
				// event thread.
				RestorePanelImpl panel = waitFor(() -> edt(() -> find(main, RestorePanelImpl.class).stream()
						.filter(Component::isShowing).findFirst().orElse(null)));
				JTree tree = find(panel, JTree.class).get(0);
				DefaultMutableTreeNode node = waitFor(() -> edt(panel::getLastBackupNode));
				// The walk starts at the "/" child and then follows each path part, with the
				// leading slash dropped: /tmp/j/src gives "/", "tmp", "j", "src".
				node = child(tree, node, "/");
				for (String part : args[0].substring(1).split("/"))
					node = child(tree, node, part);
				// as the restore tree's Select does: the folder and what is loaded under it
				for (Enumeration<?> e = node.breadthFirstEnumeration(); e.hasMoreElements();)
					((RestoreNodeInfo) ((DefaultMutableTreeNode) e.nextElement()).getUserObject()).setSelected(true);

				// invokeLater keeps this thread free while performRestore runs; the dialog is then
				// found by polling.
				SwingUtilities.invokeLater(panel::performRestore);
				RestoreDialog dialog = waitFor(() -> showing(RestoreDialog.class));
				SwingUtilities.invokeAndWait(() -> {
					// The temp-folder choice is picked before the first text field takes the
					// target folder.
					dialog.tempFolderRb.doClick();
					find(dialog, JTextField.class).get(0).setText(args[1]);
				});
				// The button is looked up on this thread, and only the click is queued to the
				// event thread.
				SwingUtilities.invokeLater(button(dialog, Shortcuts.$S("Restore"))::doClick);
				// The restore log is read from ./logs, under this process's working directory, by
				// its ".rlog" suffix.
				waitFor(() -> lastLog(new File("."), ".rlog").contains("Successfully completed restore") ? true : null);

				// then on the Backup tab a backup: its progress dialog ends on the backup's last text, not the service's idle one
				SwingUtilities.invokeAndWait(() -> find(main, JTabbedPane.class).get(0).setSelectedIndex(0));
				SwingUtilities.invokeLater(button(main, Shortcuts.$S("Backup"))::doClick);
				GenericProgressDialog progress = waitFor(() -> showing(GenericProgressDialog.class));
				// The Close button appears among the dialog's buttons only once the backup ends,
				// so its presence is the completion signal.
				waitFor(() -> find(progress, AbstractButton.class).stream().anyMatch(b -> Shortcuts.$S("Close").equals(b.getText())) ? true : null);
				List<String> texts = new ArrayList<String>();
				for (JLabel label : find(progress, JLabel.class))
					texts.add(label.getText());
				// The collected label texts are the message, so a failure shows what the dialog
				// said instead.
				assertTrue(texts.toString(), texts.contains("Backup ended"));
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
		}
	}

	/** The child of the given name of the node, expanded to load it. */
	private static DefaultMutableTreeNode child(JTree tree, DefaultMutableTreeNode parent, String name) throws Exception {
		// Expanding the parent makes the tree load its children; the lookup below polls until the
		// named child appears.
		SwingUtilities.invokeAndWait(() -> tree.expandPath(new TreePath(parent.getPath())));
		return waitFor(() -> edt(() -> {
			for (Enumeration<?> e = parent.children(); e.hasMoreElements();) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
				// Children are matched by their toString, which is the text the tree shows for
				// them.
				if (name.equals(String.valueOf(child)))
					return child;
			}
			return null;
		}));
	}

	/**
	 * Returns the text of the log in install/logs whose name starts with "2" and ends with suffix
	 * and is greatest in string order. Returns "" when the folder is missing or holds no such
	 * file, so the contains checks simply stay false while waitFor retries.
	 */
	private static String lastLog(File install, String suffix) throws Exception {
		File last = null;
		File[] logs = new File(install, "logs").listFiles((dir, n) -> n.startsWith("2") && n.endsWith(suffix));
		for (File f : logs == null ? new File[0] : logs)
			if (last == null || f.getName().compareTo(last.getName()) > 0)
				last = f;
		return last == null ? "" : new String(Files.readAllBytes(last.toPath()), "UTF-8");
	}

	/**
	 * Takes the first button in depth-first order whose text matches exactly, and fails with an
	 * AssertionError when there is none.
	 */
	private static AbstractButton button(Container in, String text) {
		for (AbstractButton b : find(in, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Returns null when no showing window of the type exists, which makes it usable directly as a
	 * waitFor condition.
	 */
	private static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/**
	 * Collects matches at every depth, parents before their children; the container passed in is
	 * never itself included.
	 */
	private static <T> List<T> find(Container in, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				result.add(type.cast(c));
			if (c instanceof Container)
				result.addAll(find((Container) c, type));
		}
		return result;
	}

	/**
	 * Must be called off the event thread, since invokeAndWait throws when called from it. An
	 * exception thrown by the call is stored and rethrown here unwrapped.
	 */
	private static <T> T edt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/**
	 * Polls up to 180 times, 500 ms apart, for about 90 s in total; an exception from the
	 * condition ends the wait at once.
	 */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 180; i++) {
			T result = condition.call();
			if (result != null)
				return result;
			Thread.sleep(500);
		}
		throw new AssertionError("timed out");
	}
}
