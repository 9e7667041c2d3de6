package com.jalvelio.util.file;

/** Attributes of a file system entry. */
public enum FileAttrib
{
    FILE,
    DIRECTORY,
    READABLE,
    WRITABLE,
    HIDDEN,
    LINK
}
