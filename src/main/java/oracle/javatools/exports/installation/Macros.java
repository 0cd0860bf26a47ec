package oracle.javatools.exports.installation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;

/**
 * JDeveloper standard macros as a map from name to value, where each
 * comma-separated {@code file:<pathname>} item is resolved to a path.
 */
public class Macros {

   /**
    * Reads JDeveloper {@code *.properties} and {@code *.xml} files in
    * {@code "jdeveloper/ide/macros"} to determine JDeveloper macro names and
    * values.
    *
    * @param middlewareHome JDeveloper middleware home or {@code null}
    * @param log message logger
    * @throws CommandException if the macros directory cannot be scanned
    */
   public Macros(Path middlewareHome, Log log) throws CommandException {
      // A null home leaves the map empty; macros can still be added afterwards through addMacro.
      if (middlewareHome == null) {
         return;
      }
      Path macrosDir = middlewareHome.resolve("jdeveloper/ide/macros");
      if (!Files.isDirectory(macrosDir)) {
         return;
      }
      try (DirectoryStream<Path> files = Files.newDirectoryStream(macrosDir,
            p -> Paths.hasSuffix(p, ".properties", ".xml"))) {
         // Only *.properties and *.xml files are read. Directory order is unspecified and put
         // overwrites, so when two files define the same key, whichever file is read last wins.
         for (Path path: files) {
            try (InputStream bytes = Files.newInputStream(path)) {
               Properties properties = new Properties();
               if (path.getFileName().toString().endsWith(".xml")) {
                  properties.loadFromXML(bytes);
               } else {
                  properties.load(bytes);
               }
               for (Map.Entry<?, ?> entry : properties.entrySet()) {
                  // Entries whose key or value is not a String are skipped rather than cast.
                  if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                     String key = (String) entry.getKey();
                     String value = (String) entry.getValue();
                     // Resolve each comma-separated file: item against the macros file directory
                     StringBuilder builder = new StringBuilder();
                     // Items are split on commas and the separators are kept, so "a,,b" and a
                     // trailing "a," come out unchanged. For example, "file:../lib/x.jar,y" in
                     // /h/jdeveloper/ide/macros/m.properties becomes
                     // "/h/jdeveloper/ide/lib/x.jar,y".
                     for (int start=0; start < value.length();) {
                        int end = value.indexOf(',', start);
                        if (end < 0) {
                           end = value.length();
                        }
                        // The prefix must start the item exactly, so an item with a space before
                        // "file:" is copied as is. Only the text after the prefix is trimmed.
                        if (value.regionMatches(start, "file:", 0, "file:".length())) {
                           Path resolution = path.getParent().resolve(value.substring(start + "file:".length(), end).trim()).normalize();
                           builder.append(resolution);
                        } else {
                           builder.append(value, start, end);
                        }
                        if (end < value.length()) {
                           builder.append(',');
                        }
                        start = end+1;
                     }
                     macros.put(key, builder.toString());
                  }
               }
            } catch (IOException e) {
               // One unreadable file is logged and skipped; the other files are still read.
               log.error("installation-macros-unread", "JDeveloper macros %s file not read: %s", path, e);
            }
         }
      } catch (IOException e) {
         // Failing to scan the directory aborts the whole constructor, unlike a single unreadable
         // file.
         throw new CommandException("JDeveloper macro directory %s not scanned: %s", macrosDir, e);
      }
   }

   /**
    * Adds a macro to the map.
    *
    * @param key macro name
    * @param value macro value
    * @throws IllegalArgumentException if the key is already present
    */
   public void addMacro(String key, String value) {
      // Unlike values loaded from files, which overwrite, a duplicate key here throws and keeps
      // the existing value.
      if (macros.putIfAbsent(key, value) != null) {
         throw new IllegalArgumentException("key already present");
      }
   }

   /**
    * Gets the macro name space.
    *
    * @return macro name-value map
    */
   public Map<String, String> getMacros() {
      // This returns the live map, so changes made by the caller are seen by this object.
      return macros;
   }

   private Map<String, String> macros = new HashMap<>();
}
