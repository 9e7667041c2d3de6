/*
 * Turns tree paths into java.nio paths and reads each entry's attributes without following links,
 * mapping them to scan entries: a link, a mount, a folder, a file, or an error for anything else.
 * locate reads one path, while traverse opens a directory stream and converts each child only as
 * it is iterated, so the caller must close the returned iterable. Only traversal checks the
 * mount-point set, so a path passed to locate is never reported as a mount.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanMount;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanSymLink;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reads a volume through java.nio. Links are reported, not followed; a folder on which another volume is mounted
 * (one of the given mount points) is reported as a ScanMount and not descended into. Times are in milliseconds.
 */
public class JavaTreeEntrySystem implements TreeEntrySystem {

  private static final Joiner JOINER = Joiner.on(File.separatorChar);

  private final Set<TreePath> mountPoints;

  /** @param mountPoints the mount points of the other volumes */
  public JavaTreeEntrySystem(final List<TreePath> mountPoints) {
    this.mountPoints = ImmutableSet.copyOf(mountPoints);
  }

  /**
   * A single-name path is a root, so a separator is appended; for example, the unix root ""
   * becomes "/" rather than the empty path, which java.nio resolves to the current folder.
   */
  static Path toPath(final TreePath path) {
    String full = path.getFullPath(JOINER);
    return Paths.get(path.getElementCount() == 1 ? full + File.separator : full);
  }

  @Override
  public Optional<ScanEntry> locate(final TreePath path) {
    try {
      // A missing path is absent; any other read failure still yields an entry, a ScanError for
      // that path.
      return Optional.of(toEntry(path, toPath(path), false));
    } catch (NoSuchFileException e) {
      return Optional.absent();
    } catch (IOException e) {
      return Optional.of(ScanError.forException(path, e));
    }
  }

  @Override
  public TreePathChildrenIterable traverse(final TreePath node) throws IOException {
    final DirectoryStream<Path> stream = Files.newDirectoryStream(toPath(node));
    return new TreePathChildrenIterable() {
      @Override
      public Iterator<ScanEntry> iterator() {
        // Each child is converted when the iterator reaches it, so a read failure for one child
        // becomes a ScanError in its place rather than ending the iteration.
        return Iterators.transform(stream.iterator(), new Function<Path, ScanEntry>() {
          @Override
          public ScanEntry apply(final Path child) {
            TreePath path = node.append(child.getFileName().toString());
            try {
              return toEntry(path, child, true);
            } catch (IOException e) {
              return ScanError.forException(path, e);
            }
          }
        });
      }

      @Override
      public void close() throws IOException {
        stream.close();
      }
    };
  }

  private ScanEntry toEntry(final TreePath path, final Path file, final boolean checkMount) throws IOException {
    // NOFOLLOW_LINKS makes a link report its own attributes, so the link check comes first and its
    // target is recorded as text, never visited.
    BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    long modified = attributes.lastModifiedTime().toMillis();
    if (attributes.isSymbolicLink()) {
      return new ScanSymLink(path, Files.readSymbolicLink(file).toString(), modified, ExtraMap.empty());
    }
    if (attributes.isDirectory()) {
      // Mount points are compared as TreePaths, so the path factory's case sensitivity applies,
      // and the whole path must match, not just the last name.
      if (checkMount && mountPoints.contains(path)) {
        return new ScanMount(path, file.toString(), modified, ExtraMap.empty());
      }
      return new ScanNode(path, modified, ExtraMap.empty());
    }
    if (attributes.isRegularFile()) {
      return new ScanItem(path, modified, attributes.size(), ExtraMap.empty());
    }
    // Anything that is not a link, folder or regular file, such as a device or socket, is reported
    // as an UnknownEntry error.
    return new ScanError(path, ScanError.ErrorType.UnknownEntry, ExtraMap.empty());
  }
}
