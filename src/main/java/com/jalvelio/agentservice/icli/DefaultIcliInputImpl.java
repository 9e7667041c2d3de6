/*
 * Wraps one command line and splits it into arguments on spaces. getArgs skips the first two
 * tokens as the command and rejoins quoted multi-word values. Both getArg overloads parse the line
 * again on every call, looking an argument up by position or by a name= prefix.
 */
package com.jalvelio.agentservice.icli;

import com.jalvelio.agentframework.icli.IcliInput;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Simple client icli input.
 * 
 */
final class DefaultIcliInputImpl implements IcliInput
{

	private final String inputAsLine;

	DefaultIcliInputImpl(String inputAsLine)
	{
		this.inputAsLine = inputAsLine;
	}

	@Override
	public String[] getSplittedLine()
	{

		return inputAsLine.split(" ");
	}

	@Override
	public String getLine()
	{
		return inputAsLine;
	}
	
	@Override
	public List<String> getArgs() {
		       StringTokenizer t = new StringTokenizer(inputAsLine," ");
		       int c = 0;

		       List<String> argList = new LinkedList<String>();

		       while (t.hasMoreElements()) {
		               String s = t.nextToken();
		               if (s!=null) {
		                       c++;
		                       if (c>2) {
		                              // we parse from arg idx 2 (idx 0 and 1 are part of the command)
	
									// reconstruct parameters with space splits
									// any parameter which contains " will be marked
									if (s.contains("\"")) {
										// parameter may be multi-word, now we have to reconstruct parameter
										int q = s.indexOf('"');
										// A token that already holds two quotes, such as "x" in
										// quotes, is complete; otherwise the following tokens are
										// appended until one contains a quote or the input runs
										// out.
										boolean foundMatching = s.indexOf('"', q + 1) >= 0;
										while (t.hasMoreElements() && !foundMatching) {
											String temp = t.nextToken();
											if (temp.contains("\"")) {
												foundMatching = true;
											}
											// Tokens are rejoined with single spaces, so for the
											// args a "b c" the value becomes "b c" in quotes, then
											// b c once the first quote and the last character are
											// cut; runs of spaces inside quotes collapse to one.
											s = s + " " + temp;
										}
										// remove quotes
										s = s.substring(0,q) + s.substring(q+1,s.length()-1);
									}
		                              argList.add(s);
		                       }
		               }
		       }
		       
		return argList;
	}

	@Override
	public String getArg(int idx, String deflt)
	{
		List<String> args = getArgs();

		if (args.size()>idx) {
			return args.get(idx);
		}

		return deflt;
	}

	@Override
	public String getArg(String name, String deflt)
	{
		List<String> args = getArgs();
		Iterator<String> it = args.iterator();

		while (it.hasNext()) {
			String s = it.next();
			String prefix = name+'=';
			int prefixLen = prefix.length();
			
			
			// The value must be non-empty: for name n, the arg n= is skipped while n=5 returns 5,
			// and the first match wins.
			if (s.length()>prefixLen &&
				 s.startsWith(prefix)) {
				return s.substring(prefix.length());
			}
		}

		return deflt;
	}
}
