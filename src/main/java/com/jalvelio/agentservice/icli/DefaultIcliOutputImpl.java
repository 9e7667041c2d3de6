/*
 * Writes command-line output to a wrapped Writer, ending each line with
 * IcliConstants.LINE_SEPERATOR and printing null values as the text null. Error and warning lines
 * are also logged through Icli.logger and get an Error: or Warn: prefix. The format overloads
 * build their text with a Formatter and pass it to the plain versions. writeBean prints a bean's
 * own getters as name : value lines.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.util.invoke.reflect.BeanMethodIterator;
import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Formatter;

/**
 * Simple client icli output over a writer.
 * 
 */
final class DefaultIcliOutputImpl implements IcliOutput
{
	private final Writer w;

	DefaultIcliOutputImpl(Writer w)
	{
		this.w = w;
	}

	@Override
	public void writeLine(String lineNoEolTerm) throws IOException
	{
		if (lineNoEolTerm==null) {
			w.write("null");
		} else {
			w.write(lineNoEolTerm);
		}
		w.write(IcliConstants.LINE_SEPERATOR);
	}

	@Override
	public void writeLine(Object value) throws IOException
	{
		if (value==null) {
			w.write("null");
		} else {
			w.write(value.toString());
		}

		w.write(IcliConstants.LINE_SEPERATOR);
	}

	@Override
	public void writeLine() throws IOException
	{
		w.write(IcliConstants.LINE_SEPERATOR);
	}

	@Override
	public void writeErrorLine(String lineNoEolTerm) throws IOException
	{
		Icli.logger.warn("Error outputted via icli: "+lineNoEolTerm);
		w.write("Error: "); w.write(lineNoEolTerm);w.write(IcliConstants.LINE_SEPERATOR);
	}

	public void writeErrorLine(String format, Object... args)
			throws IOException {
				// A Formatter with no destination collects into its own buffer; try-with-resources
				// closes it after the text has been taken out.
				try (Formatter f = new Formatter()) {
					writeErrorLine(f.format(format,args).toString());
				}
	       }

	@Override
	public void writeWarningLine(String lineNoEolTerm) throws IOException
	{
		Icli.logger.warn("Warning outputted via icli: "+lineNoEolTerm);
		w.write("Warn: "); w.write(lineNoEolTerm); w.write(IcliConstants.LINE_SEPERATOR);
	}


	public void writeWarningLine(String format, Object... args)
			throws IOException {

		try (Formatter f = new Formatter()) {
			writeWarningLine(f.format(format,args).toString());
		}
	}

	@Override
	public void writeLine(String format, Object... args) throws IOException
	{
		try (Formatter f = new Formatter()) {
			writeLine(f.format(format,args).toString());
		}
	}

	@Override
	public void writeNvpLine(String name, Object value) throws IOException
	{
		w.write(name);
		w.write(" : ");
		if (value==null) {
			w.write("null");
		} else {
			w.write(value.toString());
		}
		w.write(IcliConstants.LINE_SEPERATOR);
	}

	@Override
	public void write(String value) throws IOException
	{
		w.write(value);
	}

	@Override
	public Writer getWriter()
	{
		return w;
	}
	
	public void writeBean(Object bean) throws IOException {
		BeanMethodIterator iter = new BeanMethodIterator(bean.getClass(),BeanMethodIterator.Filter.GETTERS,BeanMethodIterator.Scope.THIS_CLASS_ONLY);
		
		for (Method m : iter) {
			String name = m.getName();
			
			// Getter names lose their is or get prefix, so isActive prints Active and getSize
			// prints Size.
			name = (name.startsWith("is")) ? name.substring(2) : name.substring(3);
			w.write(name);
			w.write(" : ");
			
			try {
				Object v = m.invoke(bean);
				// A null value leaves the field blank after the separator, unlike writeLine, which
				// prints null. A failing getter writes an Error line, and the line terminator
				// below still follows it.
				if (v!=null) {
					w.write(Cast.toString(v));
				}
			}catch (Exception e) {
				writeErrorLine(e.getMessage());
			}
			
			w.write(IcliConstants.LINE_SEPERATOR);
		}
		
	}

	@Override
	public void writeRecordSeparator() throws IOException{
		// Records are separated by a line holding only ::.
		writeLine("::");
	}
}
