/* STAND-IN for the storage platform (account and storage servers), which cannot be had here: see SpServer. */
package com.jalvelio.stubs.spserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One connection as the agent's SpConnectionContext frames it (big endian): the request ('>' and the request XML sent
 * twice, in the platform charset and in UTF-8) and the texts and strings that follow.
 */
class Wire {

	static final Charset PLATFORM = Charset.defaultCharset();

	final DataInputStream in;
	final DataOutputStream out;

	int requestId;
	String name;
	String user;
	String password;
	String key;
	String group;
	final Properties properties = new Properties();

	Wire(Socket socket) throws IOException {
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Reads the request; the UTF-8 copy is the one used. @return false if the agent closed without one */
	boolean readRequest() throws IOException {
		int marker = in.read();
		if (marker < 0)
			return false;
		if (marker != '>')
			throw new IOException("Not a request: " + marker);
		readText(PLATFORM);
		String xml = readText(StandardCharsets.UTF_8);
		// the document has two roots (<request> and <app>): only the request is read
		String request = xml.substring(xml.indexOf("<request"), xml.indexOf("</request>") + "</request>".length());
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(request))).getDocumentElement();
			requestId = Integer.parseInt(root.getAttribute("requestID"));
			name = root.getAttribute("name");
			Element u = (Element) root.getElementsByTagName("user").item(0);
			user = u.getAttribute("name");
			password = u.getAttribute("password");
			key = u.getAttribute("key");
			group = u.getAttribute("groupname");
			NodeList list = root.getElementsByTagName("property");
			for (int i = 0; i < list.getLength(); i++) {
				Element property = (Element) list.item(i);
				properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
			}
		} catch (Exception e) {
			throw new IOException("Unreadable request: " + request, e);
		}
		return true;
	}

	String readText(Charset charset) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, charset);
	}

	String readStr(Charset charset) throws IOException {
		byte[] bytes = new byte[in.readUnsignedByte()];
		in.readFully(bytes);
		return new String(bytes, charset);
	}

	void writeText(String text) throws IOException {
		byte[] bytes = text.getBytes(PLATFORM);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	void writeStr(String text) throws IOException {
		byte[] bytes = text.getBytes(PLATFORM);
		out.writeByte(bytes.length);
		out.write(bytes);
	}

	/** Sends a one-byte reply. */
	void reply(int code) throws IOException {
		out.writeByte(code);
		out.flush();
	}
}
