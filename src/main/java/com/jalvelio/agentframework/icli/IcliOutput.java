package com.jalvelio.agentframework.icli;

import java.io.IOException;
import java.io.Writer;

/**
 * Where an ICLI command writes its answer.
 */
public interface IcliOutput {

	void writeLine(String lineNoEolTerm) throws IOException;

	void writeLine(Object value) throws IOException;

	void writeLine() throws IOException;

	/** Writes a {@link java.util.Formatter} pattern with its arguments as a line. */
	void writeLine(String format, Object... args) throws IOException;

	void writeErrorLine(String lineNoEolTerm) throws IOException;

	void writeWarningLine(String lineNoEolTerm) throws IOException;

	/** Writes "name : value". */
	void writeNvpLine(String name, Object value) throws IOException;

	void write(String value) throws IOException;

	void writeRecordSeparator() throws IOException;

	Writer getWriter();
}
