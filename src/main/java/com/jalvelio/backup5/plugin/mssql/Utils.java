/*
 * Parses an XML file into a NanoXML element tree in one call.
 */
package com.jalvelio.backup5.plugin.mssql;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.commons.io.FileUtils;

public class Utils {
	
    /**
	 * Returns the root XML element of a given XML file.
	 */
	public static XMLElement LoadXMLFile(File pathToXMLFile) throws FileNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, XMLException{
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		// The whole file is read into memory as a string by the commons-io call that uses the
		// platform default encoding, then parsed from that string; parse returns the root element.
		String content = FileUtils.readFileToString(pathToXMLFile);
		IXMLReader reader = StdXMLReader.stringReader(content);
		parser.setReader(reader);
		return (XMLElement) parser.parse();
	}
}
