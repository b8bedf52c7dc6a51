/*
 * Loads a set of 64-bit path fingerprints from binary journal files in a fixed directory under the
 * home directory, then answers whether an absolute path's FarmHash fingerprint is in that set.
 * open lists the directory and reads every file whose name starts with "journal-" and ends with
 * ".bin" into one shared set. It returns a lookup only when the set is non-empty. Each file is
 * read on its own with a trace event, so a broken file does not stop the others from being read.
 */
package com.torronix.develocity.artifactcache.obfuscated.journal;

import com.google.common.hash.Hashing;
import com.torronix.develocity.artifactcache.obfuscated.util.DirectoryUtils;
import com.torronix.develocity.artifactcache.obfuscated.events.TraceEvent;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class FileJournal implements JournalLookup {

  /**
   * Holds fingerprints of absolute path strings; contains must hash its argument the same way for
   * any lookup to hit.
   */
  private final Set<Long> filePathHashes;

  private FileJournal(Set<Long> filePathHashes) {
    this.filePathHashes = filePathHashes;
  }

  /**
   * Journal files sit under the home directory. A missing directory, or journals that yield no
   * hashes at all, both give an empty result, so callers never get a lookup with an empty set.
   */
  public static Optional<JournalLookup> open(Path homeDirectory) {
    Path journalDir = homeDirectory.resolve(".develocity/artifact-cache/file-journal-1");
    if (!Files.isDirectory(journalDir)) {
      return Optional.empty();
    }
    HashSet<Long> journalEntries = new HashSet<>();
    try (var fileStream = Files.list(journalDir)) {
      fileStream
        .filter(file -> DirectoryUtils.matches(file.getFileName().toString(),
          name -> name.startsWith("journal-") && name.endsWith(".bin")))
        .forEach(file -> readJournal(file, journalEntries));
    } catch (Exception e) {
      // ignore this error
    }
    // Errors while listing are swallowed above, so any entries already read before the failure are
    // still used here.
    if (journalEntries.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(new FileJournal(journalEntries));
  }

  private static void readJournal(Path journalFile, HashSet<Long> journalEntries) {
    TraceEvent event = new TraceEvent();
    event.fileName = journalFile.getFileName().toString();
    event.begin();
    try (DataInputStream inputStream = new DataInputStream(Files.newInputStream(journalFile))) {
      event.entryCount = 0;
      // Each record is one big-endian long. A trailing fragment shorter than 8 bytes makes
      // readLong throw EOFException, which lands in errorMessage. The longs read before it stay in
      // the set. entryCount is raised before each read, so the failed read is counted too.
      while (inputStream.available() > 0) {
        event.entryCount++;
        journalEntries.add(inputStream.readLong());
      }
    } catch (Exception e) {
      event.errorMessage = e.getMessage();
    } finally {
      // Committing in finally emits the event on both success and failure.
      event.commit();
    }
  }

  @Override
  public boolean contains(Path absolutePath) {
    // The path string is hashed exactly as given, with no normalization, so two spellings of the
    // same file give different digests.
    long digest = Hashing.farmHashFingerprint64()
      .hashString(absolutePath.toString(), StandardCharsets.UTF_8)
      .asLong();
    return filePathHashes.contains(digest);
  }

}
