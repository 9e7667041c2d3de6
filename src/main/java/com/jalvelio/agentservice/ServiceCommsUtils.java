package com.jalvelio.agentservice;

import java.io.IOException;
import java.io.Reader;

class ServiceCommsUtils
{
  /**
   * Reads up to the first LF and drops CRs, so "ab\r\n" gives "ab". Null is returned only when EOF
   * comes before any character, so a lone "\n" gives "". Two CRs in a row throw.
   */
  static String readLine(Reader r) throws IOException
  {
    boolean lastWasCr = false;
    int readChar = r.read();

    // empty, EOF?
    if (readChar == -1) return null;
    StringBuilder sb = new StringBuilder();

    while (readChar != -1)
    {
      char curChar = (char) readChar;

      // cut it on the first \n...
      if (curChar == 10) break;

      // CRs are dropped from the line
      if (curChar == 13)
      {
        // two CRs in a row are a fatal error
        if (lastWasCr) throw new IllegalStateException();
        lastWasCr = true;
      }
      else
      {
        sb.append(curChar);
        if (lastWasCr) lastWasCr = false;
      }
      readChar = r.read();
    }
    return sb.toString();
  }
}
