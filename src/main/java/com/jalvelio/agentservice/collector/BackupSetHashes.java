/*
 * Fingerprints a backup set. It serializes the set to XML with fixed save options and three node
 * flags, takes the MD5 hex of the whole text, then parses that same text and hashes each volume
 * element on its own, keyed by the element's name attribute. All work happens in the constructor,
 * so an instance is a fixed snapshot. equals compares only the whole-set hash, while the
 * per-volume map shows which volumes differ.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BackupSetHashes {

	private final String setString;
	private final String setHash;
	private final Map<String, String> volumeHashes;

	public BackupSetHashes(BackupSetI backupset) {
		if (backupset == null) throw new ArgumentNullException("backupset");
		try {
			StringWriter w = new StringWriter(1024);
			backupset.save(w, false, false, false, false, true,
					new NodeFlag[] { NodeFlag.ADMINISTRATOR, NodeFlag.PROFILED, NodeFlag.USER });
			this.setString = w.toString();

			// MessageDigest algorithm names are matched case-insensitively; one instance is reused
			// for every volume below, with a reset before each digest.
			MessageDigest md5Calc = MessageDigest.getInstance("md5");
			byte[] md5 = md5Calc.digest(setString.getBytes());
			setHash = StringUtils.hexEncode(md5);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// never resolve external entities while parsing
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Re-parses the serialized string rather than reading the set object, so the volume
			// hashes come from exactly the text that the set hash covers.
			InputSource inputSource = new InputSource(new InputStreamReader(new ByteArrayInputStream(setString.getBytes("UTF-8")), "UTF-8"));
			Document doc = docBuilder.parse(inputSource);
			volumeHashes = new HashMap<String, String>(3);

			for (Element el : Itq.from(doc.getElementsByTagName("volume")).cast(Element.class)) {
				md5Calc.reset();
				md5 = md5Calc.digest(XmlUtil.xmlDomToString(el).getBytes());
				// Two volumes with the same name attribute leave only the later hash, and a volume
				// without the attribute is keyed by the empty string.
				volumeHashes.put(el.getAttribute("name"), StringUtils.hexEncode(md5));
			}
		} catch (Exception x) {
			// Any serialization, digest or parse failure is rethrown unchecked with the cause
			// attached, so the constructor declares no checked exceptions.
			throw new RuntimeException(x);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BackupSetHashes)) return false;
		BackupSetHashes other = (BackupSetHashes) obj;
		// Equality depends only on the whole-set hash, so two sets that serialize to identical
		// text compare equal.
		return other.setHash != null && other.setHash.equals(this.setHash);
	}

	public Map<String, String> getVolumeHashes() {
		// Callers get a read-only view, so the snapshot cannot be altered through it.
		return Collections.unmodifiableMap(volumeHashes);
	}

	public String getSetHash(boolean includeProfiledSelections) {
		if (includeProfiledSelections) {
			// With profiled selections included, the returned value is derived from both the set
			// hash and the current profiled-selections hash, so it can differ between calls while
			// setHash stays fixed.
			return Shortcuts.$$(setHash, ProfiledSelections.getInstance().calculateHexHash()).md5();
		}
		return setHash;
	}

	public String getSetString() {
		return setString;
	}

}
