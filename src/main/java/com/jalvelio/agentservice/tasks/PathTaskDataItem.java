/*
 * Exposes a file at a Path as a task data item: deleting removes the file, writing copies its
 * bytes to a stream, and opening returns a new FileInputStream over it.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.TaskDataItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

class PathTaskDataItem implements TaskDataItem {
    private final Path path;

    PathTaskDataItem(Path path) {
        this.path = path;
    }

    @Override
    public void delete() throws IOException {
        // Throws if the file is already gone.
        Files.delete(path);
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        Files.copy(path, outputStream);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FileInputStream(path.toFile());
    }

}
