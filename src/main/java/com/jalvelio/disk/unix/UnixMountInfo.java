package com.jalvelio.disk.unix;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One line of the mount table: the device (or source) mounted, the path it is mounted on and the file system type. */
public class UnixMountInfo {
  private static final Path MOUNT_TABLE = Paths.get("/proc/mounts");
  private static final Pattern OCTAL_ESCAPE = Pattern.compile("\\\\([0-7]{3})");

  public final String from;
  public final String to;
  public final String type;

  public UnixMountInfo(final String from, final String to, final String type) {
    this.from = from;
    this.to = to;
    this.type = type;
  }

  /** @return the mounts of /proc/mounts, in mount order */
  public static List<UnixMountInfo> readMountTable() throws IOException {
    List<UnixMountInfo> result = new ArrayList<>();
    try (BufferedReader reader = Files.newBufferedReader(MOUNT_TABLE, StandardCharsets.UTF_8)) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split(" ");
        if (fields.length >= 3) result.add(new UnixMountInfo(unescape(fields[0]), unescape(fields[1]), fields[2]));
      }
    }
    return result;
  }

  /** Decodes the octal escapes (\040 for a space) of a mount table field. */
  static String unescape(final String field) {
    Matcher m = OCTAL_ESCAPE.matcher(field);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 8))));
    }
    return m.appendTail(sb).toString();
  }

  @Override
  public String toString() {
    return from + " on " + to + " type " + type;
  }
}
