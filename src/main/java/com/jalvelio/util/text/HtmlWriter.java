/*
 * Escapes &, < and > one character at a time and turns each line feed into "<br/>\n", so "a<b\n"
 * becomes "a&lt;b<br/>\n". Flush and close go straight to the wrapped writer.
 */
package com.jalvelio.util.text;

import java.io.IOException;
import java.io.Writer;

/** Writes text as HTML: markup characters escaped and line feeds as line breaks. */
public class HtmlWriter extends Writer {

	private final Writer out;

	public HtmlWriter(Writer out) {
		// Passing out makes it the lock object for this writer's synchronized operations.
		super(out);
		this.out = out;
	}

	@Override
	public void write(char[] buf, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			char c = buf[i];
			switch (c) {
			case '&':
				out.write("&amp;");
				break;
			case '<':
				out.write("&lt;");
				break;
			case '>':
				out.write("&gt;");
				break;
			case '\n':
				out.write("<br/>\n");
				break;
			default:
				out.write(c);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
