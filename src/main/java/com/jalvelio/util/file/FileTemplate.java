package com.jalvelio.util.file;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file through a temporary file beside it, which replaces the file only when the writing succeeded.
 */
public class FileTemplate
{
    public void writeObject(File file, WriterCallback callback) throws Exception
    {
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        try
        {
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tmp.toPath()), StandardCharsets.UTF_8))
            {
                callback.write(writer);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            Files.deleteIfExists(tmp.toPath());
        }
    }
}
