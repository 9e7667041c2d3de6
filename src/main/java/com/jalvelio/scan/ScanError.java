/*
 * Records a scan entry that failed: its path, an error category, its extra attributes and, when
 * built from an exception, that exception. Callers either pass the category themselves through the
 * public constructor, which stores no exception, or let forException derive the category from the
 * exception's class.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.ExtraMap;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

/** An entry that could not be read, or whose kind is not known. */
public class ScanError implements ScanEntry {

  public enum ErrorType { UnknownEntry, AccessDenied, NotFound, IOError }

  private final TreePath path;
  private final ErrorType errorType;
  private final ExtraMap extra;
  private final Optional<IOException> exception;

  public ScanError(final TreePath path, final ErrorType errorType, final ExtraMap extra) {
    this(path, errorType, extra, Optional.<IOException>absent());
  }

  private ScanError(final TreePath path, final ErrorType errorType, final ExtraMap extra, final Optional<IOException> exception) {
    this.path = Preconditions.checkNotNull(path, "path");
    this.errorType = Preconditions.checkNotNull(errorType, "errorType");
    this.extra = extra;
    this.exception = exception;
  }

  /**
   * AccessDeniedException gives AccessDenied, NoSuchFileException or FileNotFoundException give
   * NotFound, and any other IOException stays IOError; the extra attributes are always empty here.
   */
  public static ScanEntry forException(final TreePath path, final IOException exception) {
    ErrorType type = ErrorType.IOError;
    if (exception instanceof AccessDeniedException) type = ErrorType.AccessDenied;
    else if (exception instanceof NoSuchFileException || exception instanceof FileNotFoundException) type = ErrorType.NotFound;
    return new ScanError(path, type, ExtraMap.empty(), Optional.of(exception));
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  public Optional<IOException> getException() {
    return exception;
  }

  @Override
  public String toString() {
    // The exception's message is appended only when an exception is present, giving for example
    // ScanError{path, NotFound, message}.
    return "ScanError{" + path + ", " + errorType + (exception.isPresent() ? ", " + exception.get().getMessage() : "") + '}';
  }
}
