/*
 * Holds a tree of selection nodes that can be serialized, and turns a stored tree into an XML
 * settings file. convertSettings reads the root node from a Java-serialized file and takes the
 * server details from the user settings. It then writes a sqlservers/server/databases document
 * next to the input file. Each node carries its text, a selected flag, its parent and its
 * children.
 */
package com.jalvelio.backup5.plugin.mssql;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SQLNode implements Serializable
{
	private static final Logger log = Logger.getLogger(SQLNode.class);
	private static final long serialVersionUID = -7605790056299298067L;
	private String nodeText;
	private boolean selected = false;
	private SQLNode parent;
	private ArrayList children;

	// MS SQL server Plugin constants
	// Per server globals
	private static final String SQL_SERVER_NAME_STR = "mssqlplugin.server.name";
	private static final String SQL_SERVER_PORT_INT = "mssqlplugin.server.port";
	private static final String SQL_SERVER_USER_STR = "mssqlplugin.server.user";
	private static final String SQL_SERVER_PASS_STR = "mssqlplugin.server.pass";
	private static final String SQL_BACKUP_PATH_STR = "mssqlplugin.sql_backup_path";
	/**
	 * The parent is only stored here. The caller must also call addChild on the parent for the
	 * node to appear in its child list.
	 */
	public SQLNode(SQLNode parent, String nodeText)
	{
		this.nodeText = nodeText;
		this.parent = parent;
		children = new ArrayList();
	}
	public String getNodeText()
	{ return nodeText; }
	public SQLNode getParent()
	{ return parent; }
	public void addChild(SQLNode node)
	{ children.add(node); }
	public Iterator getChildren()
	{ return children.iterator(); }
	public boolean isSelected() {return selected;}
	/**
	 * Sets the flag on this node and, recursively, on every descendant, so selecting a node
	 * selects its whole subtree.
	 */
	public void setSelected(boolean val) 
	{
		selected = val;
		for (int i=0; i<children.size(); i++) 
		{
			SQLNode sqlNode = (SQLNode)children.get(i);
			sqlNode.setSelected(val);
		}
	}
	public String toString()
	{ return nodeText; }

        /**
         * Reads exactly one object and casts it to SQLNode, so a file holding any other type fails
         * with ClassCastException. Try-with-resources closes the stream.
         */
        @SuppressWarnings("unchecked")
	private static final SQLNode loadFromBackupSet(File fname) throws IOException,
			ClassNotFoundException
	{
                try ( ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fname)));) {
                    SQLNode rootNode = (SQLNode) is.readObject();
                    return rootNode;
                }
	}
	/**
	 * Returns true once the XML is written. Every failure is logged and rethrown as an IOException
	 * that keeps the original exception as its cause. The output goes to the input name plus .xml,
	 * so settings.dat becomes settings.dat.xml.
	 */
	public static boolean convertSettings(String filename) throws IOException {
		boolean result = true;
		try {
			SQLNode selectionRoot = loadFromBackupSet(new File(filename));
	           	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
	           	Document document = db.newDocument();
			Element rootEl = document.createElement("sqlservers");
	           	document.appendChild(rootEl);
	           	Element serverEl = document.createElement("server");
	           	UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
			// Both name and ip come from the same server-name setting, which defaults to
			// 127.0.0.1. The port defaults to 1433, and user and password default to empty text.
			serverEl.setAttribute("name", settings.getString(SQL_SERVER_NAME_STR, "127.0.0.1"));
			serverEl.setAttribute("ip", settings.getString(SQL_SERVER_NAME_STR, "127.0.0.1"));
			serverEl.setAttribute("port", Integer.toString(settings.getInt(SQL_SERVER_PORT_INT, 1433)));
			serverEl.setAttribute("user", settings.getString(SQL_SERVER_USER_STR, ""));
			serverEl.setAttribute("password", settings.getString(SQL_SERVER_PASS_STR, ""));
			// The dump folder defaults to an MSSQLBackup directory inside the framework state
			// directory.
			serverEl.setAttribute("dumpfolder", settings.getString(SQL_BACKUP_PATH_STR, Files.getStateDir().getAbsolutePath()+File.separatorChar+"MSSQLBackup"));
	           	rootEl.appendChild(serverEl);
	           	NodesToDocument(selectionRoot, document, serverEl);
	           	// write the content into xml file
	           	TransformerFactory transformerFactory = TransformerFactory.newInstance();
	           	Transformer transformer = transformerFactory.newTransformer();
	           	Source src = new DOMSource(document);
	           	// The transformer is built with no settings, so it copies the DOM to the file
	           	// unchanged.
	           	Result dest = new StreamResult(filename+".xml");
	           	transformer.transform(src, dest);
		} catch (Exception e) {
			log.warn("Failed to read settings.", e);
			if (e instanceof IOException) {
				throw (IOException)e;
			}
			else {
				IOException exception = new IOException(e.getMessage());
				exception.initCause(e);
				throw exception;
			}
		}
		return result;
	}
	/**
	 * Only the root's direct children become database elements; deeper nodes are ignored. The
	 * server element gets selected="true" only when the root is selected, while each database
	 * element always gets selected set to true or false.
	 */
	private static void NodesToDocument(SQLNode selectionRoot, Document document, Element serverEl) {
		if (selectionRoot.isSelected()) {
			serverEl.setAttribute("selected", "true");
		}
		Element databases = document.createElement("databases");
		for (Iterator it = selectionRoot.getChildren();it.hasNext();) {
			SQLNode node = (SQLNode)it.next();
			Element database = document.createElement("database");
			database.setAttribute("name", node.getNodeText());
			database.setAttribute("selected", Boolean.toString(node.isSelected()));
			databases.appendChild(database);
		}
		serverEl.appendChild(databases);
	}
}
