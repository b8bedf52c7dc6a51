/*
 * Packs a content item into a compressed tar archive and unpacks such archives into a directory.
 * Both directions stack streams: tar, an optional uncompressed-byte counter, the compressor or
 * decompressor, an optional compressed-byte counter, then the file. The counters are added only
 * when the trace event will be committed. Entries are stripped of times and owners, and EntryModes
 * carries permission bits across, with a fallback for file systems without POSIX attributes.
 * Unpacking rejects entries that escape the target and restores directory modes after all files
 * are written.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;

import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.events.PackEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.UnpackEvent;
import com.torronix.develocity.artifactcache.obfuscated.compression.Compressors;

class Extractor {

  /**
   * This level is handed to Compressors.compress for every archive.
   */
  private static final int COMPRESSION_LEVEL = 9;

  /**
   * pending stays true unless finish completes, so a committed event still marked pending shows
   * the pack did not complete.
   */
  static void pack(Path contentRoot, ContentFiles contentItem, Path archive, CancellationSignal cancellationSignal) throws IOException {
    PackEvent event = new PackEvent();
    event.pending = true;
    event.begin();
    Files.createDirectories(archive.getParent());
    // Try-with-resources closes these in reverse order, tar first and file last. The counters
    // report on close, so the event's byte fields are set before the finally block commits.
    try (OutputStream rawOutput = Files.newOutputStream(archive);
         OutputStream compressedSizeTracker = event.shouldCommit() ? new CountingOutputStream(rawOutput, compressedBytes -> event.compressedBytes = compressedBytes) : rawOutput;
         OutputStream compressor = Compressors.compress(compressedSizeTracker, COMPRESSION_LEVEL);
         OutputStream uncompressedSizeTracker = event.shouldCommit() ? new CountingOutputStream(compressor, uncompressedBytes -> event.uncompressedBytes = uncompressedBytes) : compressor;
         TarArchiveOutputStream tarOutput = new TarArchiveOutputStream(uncompressedSizeTracker)) {
      cancellationSignal.throwIfCancelled();
      // POSIX mode writes names longer than the 100-character tar field as PAX headers instead of
      // failing.
      tarOutput.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      addEntries(contentRoot, contentItem, tarOutput, event, cancellationSignal);
      // finish writes the end-of-archive records.
      tarOutput.finish();
      event.pending = false;
    } finally {
      if (event.shouldCommit()) {
        event.path = contentItem.relativePath().toString();
        event.commit();
      }
    }
  }

  private static void addEntries(Path root, ContentFiles contentItem, TarArchiveOutputStream output, PackEvent event, CancellationSignal cancellationSignal) throws IOException {
    // POSIX support is checked once, on the root's file store, and applied to every entry.
    boolean posixSupported = supportsPosix(root);
    contentItem.listPaths().forEach(path -> {
      cancellationSignal.throwIfCancelled();
      // Entry names are relative to the root passed in, not to the item's own path.
      String entryName = root.relativize(path).toString();
      // Directories are always added, since the filter applies only to files. The trailing slash
      // marks them as directory entries.
      if (Files.isDirectory(path)) {
        TarArchiveEntry entry = newEntry(path, entryName + "/", contentItem.elementType(), posixSupported);
        Unchecked.run(() -> {
          output.putArchiveEntry(entry);
          output.closeArchiveEntry();
        });
      } else {
        // Files.isRegularFile follows links by default, so a link to a regular file is included,
        // while other non-directory paths are skipped.
        if (Files.isRegularFile(path) && contentItem.filter().test(path)) {
          TarArchiveEntry entry = newEntry(path, entryName, contentItem.elementType(), posixSupported);
          // The entry's size was read from the file when the entry was built, and
          // closeArchiveEntry fails if the bytes copied differ from it.
          Unchecked.run(() -> {
            output.putArchiveEntry(entry);
            Files.copy(path, output);
            output.closeArchiveEntry();
            event.entryCount++;
          });
        }
      }
    });
  }

  private static TarArchiveEntry newEntry(Path file, String entryName, ContentElementType contentType, boolean supportsPosixFileView) {
    TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), entryName);
    Unchecked.run(() -> EntryModes.applyMode(file, entryName, entry, contentType, supportsPosixFileView));
    normalizeEntry(entry);
    return entry;
  }

  private static void normalizeEntry(TarArchiveEntry entry) {
    // Zeroing time and owner details makes packing the same files produce entries that do not
    // depend on when or by whom they were packed.
    entry.setModTime(0L);
    entry.setUserId(0);
    entry.setGroupId(0);
    entry.setUserName("");
    entry.setGroupName("");
  }

  /**
   * The chain closes archiveData as well. IOExceptions, including a rejected entry path, leave as
   * UncheckedIOException.
   */
  static void unpack(InputStream archiveData, Path targetDir, String debugRelativePath) {
    UnpackEvent event = new UnpackEvent();
    event.pending = true;
    event.begin();
    try (InputStream rawInput = event.shouldCommit() ? new CountingInputStream(archiveData, compressedBytes -> event.compressedBytes = compressedBytes) : archiveData;
         InputStream decompressor = Compressors.decompress(rawInput);
         InputStream uncompressedSizeTracker = event.shouldCommit() ? new CountingInputStream(decompressor, uncompressedBytes -> event.uncompressedBytes = uncompressedBytes) : decompressor;
         TarArchiveInputStream tarInput = new TarArchiveInputStream(uncompressedSizeTracker)) {
      // The directory must exist before its file store can be queried for POSIX support.
      Files.createDirectories(targetDir);
      boolean posixSupported = supportsPosix(targetDir);
      // Directory modes are restored last, since a mode without owner-write would deny writing
      // the directory's own entries.
      Map<Path, TarArchiveEntry> directories = new LinkedHashMap<>();
      TarArchiveEntry entry;
      while ((entry = tarInput.getNextEntry()) != null) {
        // Resolving, normalizing and then checking the prefix blocks escapes. An entry "../x"
        // under /t becomes /x, which does not start with /t, so it is rejected. Path.startsWith
        // compares whole name elements, so /tx does not pass either.
        Path outputPath = targetDir.resolve(entry.getName()).normalize();
        if (!outputPath.startsWith(targetDir)) {
          throw new IOException("Tar entry is outside target dir: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(outputPath);
          directories.put(outputPath, entry);
        } else {
          // Parents are created even when the archive has no directory entry for them.
          Files.createDirectories(outputPath.getParent());
          try (OutputStream output = Files.newOutputStream(outputPath)) {
            // The tar stream reports end of stream at the end of the current entry, so only this
            // entry's bytes are copied.
            tarInput.transferTo(output);
            // The mode is set after the data is written, so a read-only mode cannot block the
            // write.
            EntryModes.restoreMode(entry, outputPath, posixSupported);
            event.entryCount++;
          }
        }
      }
      for (Map.Entry<Path, TarArchiveEntry> directory : directories.entrySet()) {
        EntryModes.restoreMode(directory.getValue(), directory.getKey(), posixSupported);
      }
      event.pending = false;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      if (event.shouldCommit()) {
        event.path = debugRelativePath;
        event.commit();
      }
    }
  }

  private static boolean supportsPosix(Path path) throws IOException {
    return Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class);
  }

  /**
   * Counts bytes written through it and hands the total to the callback once the wrapped stream
   * has closed.
   */
  static class CountingOutputStream extends ProxyOutputStream {

    private final LongConsumer callback;
    private long count = 0;

    CountingOutputStream(OutputStream out, LongConsumer countConsumer) {
      super(out);
      this.callback = countConsumer;
    }

    @Override
    protected void beforeWrite(int n) {
      // n is the number of bytes about to be written.
      count += n;
    }

    @Override
    public void close() throws IOException {
      super.close();
      callback.accept(count);
    }

  }

  static class CountingInputStream extends ProxyInputStream {

    private final LongConsumer callback;
    private long count = 0;

    CountingInputStream(InputStream in, LongConsumer countConsumer) {
      super(in);
      this.callback = countConsumer;
    }

    @Override
    protected void afterRead(int n) {
      if (n < 0) {
        // EOF
        return;
      }
      // Only real byte counts are added, so the total equals the bytes actually read.
      count += n;
    }

    @Override
    public void close() throws IOException {
      super.close();
      callback.accept(count);
    }

  }

  static class EntryModes {

    /**
     * With POSIX, the file's full unix:mode is copied. Without it, the code starts from the
     * library defaults, clears owner-write (0200) for unwritable files, and adds execute for all
     * classes (0111) on wrapper launch scripts. For example, the default file mode 0100644 becomes
     * 0100444 for a read-only file and 0100755 for a script.
     */
    static void applyMode(Path file, String relativePath, TarArchiveEntry entry, ContentElementType contentType, boolean supportsPosixFileView) throws IOException {
      if (supportsPosixFileView) {
        int mode = (int) Files.getAttribute(file, "unix:mode");
        entry.setMode(mode);
      } else {
        int mode;
        if (Files.isDirectory(file)) {
          mode = TarArchiveEntry.DEFAULT_DIR_MODE;
        } else {
          mode = TarArchiveEntry.DEFAULT_FILE_MODE;
        }
        if (!Files.isWritable(file)) {
          mode &= ~0b010000000;
        }
        if (isWrapperExecutable(contentType, relativePath)) {
          mode |= 0b001001001;
        }
        entry.setMode(mode);
      }
    }

    /**
     * Without POSIX, only a missing owner-write bit is carried back, as a read-only flag; execute
     * and other bits are dropped.
     */
    static void restoreMode(TarArchiveEntry entry, Path outputPath, boolean supportsPosixFileView) throws IOException {
      int mode = entry.getMode();
      if (supportsPosixFileView) {
        Files.setAttribute(outputPath, "unix:mode", entry.getMode());
      } else {
        if ((mode & 0b010000000) == 0) {
          outputPath.toFile().setReadOnly();
        }
      }
    }

    /**
     * Matches wrapper/dists, then exactly three segments, then bin/gradle, for example
     * wrapper/dists/a/b/c/bin/gradle.
     */
    private static final Pattern GRADLE_SCRIPT_PATTERN = Pattern.compile("wrapper/dists/[^/]+/[^/]+/[^/]+/bin/gradle");
    /**
     * Allows two or three segments before bin, and the launchers mvn, mvnDebug or mvnyjp.
     */
    private static final Pattern MAVEN_SCRIPT_PATTERN = Pattern.compile("wrapper/dists/(?:[^/]+/[^/]+|[^/]+/[^/]+/[^/]+)/bin/mvn(?:Debug|yjp)?");

    private static boolean isWrapperExecutable(ContentElementType elementType, String relativePath) {
      // Cheap rejects come first: the element type must be one of the two wrapper types, and the
      // raw path must begin with "wrapper".
      if (!(GradleContentType.GRADLE_WRAPPER.equals(elementType) || MavenContentType.MAVEN_WRAPPER_DISTRIBUTION.equals(elementType))
        || !relativePath.startsWith("wrapper")
      ) {
        return false;
      }
      String normalizedRelativePath = PathNormalizer.normalize(relativePath);
      // Each check also requires its own element type, so a Gradle script path under the Maven
      // type does not match.
      return isGradleScript(elementType, normalizedRelativePath) || isMavenScript(elementType, normalizedRelativePath);
    }

    private static boolean isGradleScript(ContentElementType elementType, String normalizedRelativePath) {
      return GradleContentType.GRADLE_WRAPPER.equals(elementType) && GRADLE_SCRIPT_PATTERN.matcher(normalizedRelativePath).matches();
    }

    private static boolean isMavenScript(ContentElementType elementType, String normalizedRelativePath) {
      return MavenContentType.MAVEN_WRAPPER_DISTRIBUTION.equals(elementType) && MAVEN_SCRIPT_PATTERN.matcher(normalizedRelativePath).matches();
    }

  }

}
