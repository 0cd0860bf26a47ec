package oracle.javatools.exports.library;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.specification.ExportLinkage;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.ExportSpecificationReader;
import oracle.javatools.exports.specification.Merge;
import oracle.javatools.exports.specification.SpecificationScope;

import org.xml.sax.SAXException;

/**
 * Class path entry from a supplied entry, a manifest class path or a library
 * dependency, together with its resolved export specification and
 * remediation comments.
 */
public class ClassPathEntry {

   /**
    * A supplied entry with URL and linkage.
    *
    * @param url file or directory URL
    * @param exportLinkage export linkage
    * @param libraryLinkageKey if not {@code null}, the key of a library export
    * specification, otherwise a default of {@code ""}
    * @param manifestExport set if the entry is exported by the library
    * @param line file line number (for diagnostic messages)
    */
   public ClassPathEntry(URL url,
                         ExportLinkage exportLinkage,
                         String libraryLinkageKey,
                         boolean manifestExport, int line) {
      this.urlKey = URLKey.getInstance(url);
      this.exportLinkage = exportLinkage;
      // A null key becomes "", the default key that the LIBRARY case of resolve looks up.
      this.libraryLinkageKey = libraryLinkageKey != null? libraryLinkageKey: "";
      this.manifestExport = manifestExport;
      this.line = line;
      manifestEntry = null;
      dependency = null;
      // NULL linkage has nothing to resolve, so the entry is resolved at once with a null
      // specification and empty comments. Any other linkage waits for resolve().
      resolved = exportLinkage == ExportLinkage.NULL;
      if (resolved) {
         embeddedRemediationComments = Collections.emptyMap();
      }
   }

   /**
    * A manifest entry derived from a supplied entry.
    *
    * @param url manifest URL
    * @param manifestEntry manifest entry owner
    * @param suppliedEntry entry supplied by the manifest
    */
   ClassPathEntry(URL url,
                  ClassPathEntry manifestEntry,
                  ClassPathEntry suppliedEntry) {
      this.urlKey = URLKey.getInstance(url);
      this.exportLinkage = suppliedEntry.exportLinkage;
      libraryLinkageKey = "";
      this.manifestExport = false;
      manifestClassPath = false;
      this.line = suppliedEntry.line;
      this.manifestEntry = manifestEntry;
      // A manifest entry is resolved at creation and never goes through resolve().
      resolved = true;
      // This is still null if the supplied entry has not been through resolve() yet.
      resolvingLibrary = suppliedEntry.resolvingLibrary;
      dependency = null;
      // Only an entry the library exports passes its specification and comments on. Both are the
      // same objects, not copies; other manifest entries get a null specification and empty
      // comments.
      exportSpecification = suppliedEntry.isManifestExport()?
         suppliedEntry.exportSpecification: null;
      embeddedRemediationComments = suppliedEntry.isManifestExport()?
         suppliedEntry.embeddedRemediationComments: Collections.emptyMap();
   }

   /**
    * A dependency entry with library owner, URL, and export linkage.
    *
    * @param dependency dependency root
    * @param url file or directory URL
    * @param dependencyEntry library entry resolving the dependency or
    * {@code null}
    */
   ClassPathEntry(LibraryDependency dependency,
                  URL url,
                  ClassPathEntry dependencyEntry) {
      // Without a resolving entry, a dependency entry has NULL linkage, no specification and empty
      // comments. Only a reexported dependency keeps the linkage and comments of the resolving
      // entry.
      boolean DE = dependencyEntry != null;
      boolean DEX = DE && dependency.isReexported();
      this.urlKey = URLKey.getInstance(url);
      this.exportLinkage = DEX?
         dependencyEntry.exportLinkage: ExportLinkage.NULL;
      libraryLinkageKey = "";
      this.manifestExport = false;
      manifestClassPath = false;
      line = -1;
      // The manifest owner is inherited, so isManifest and isDependency can both be true.
      manifestEntry = DE?
         dependencyEntry.manifestEntry: null;
      this.dependency = dependency;
      resolvingLibrary = dependency.getLibrary();
      this.resolved = true;
      if (DE) {
         // A dependency that is not reexported gets a copy with an empty map
         ExportSpecification es = dependencyEntry.exportSpecification;
         if (DEX) {
            exportSpecification = es;
         } else if (es != null) {
            // The scope, owner, source, consumers and domain are kept, but the last argument is
            // replaced by an empty map.
            exportSpecification = new ExportSpecification(es.getScope(), es.getOwner(),
               es.getSource(), es.getConsumers(), es.getDomain(),
               Collections.emptyMap());
         } else {
            exportSpecification = null;
         }
      } else {
         exportSpecification = null;
      }
      embeddedRemediationComments = DEX?
         dependencyEntry.embeddedRemediationComments: Collections.emptyMap();
   }

   /**
    * Merges the export specification of another resolved entry into this
    * entry.
    *
    * @param that other entry
    * @param type entry type
    * @return merge
    */
   Merge<ClassPathEntry> merge(ClassPathEntry that,
                               String type) {
      // Both entries must already be resolved. Only this entry receives the merged specification;
      // the other entry is left unchanged.
      if (!that.resolved) {
         throw new IllegalStateException("this not resolved: " + this);
      }
      if (!this.resolved) {
         throw new IllegalStateException("that not resolved: " + that);
      }
      Merge<ClassPathEntry> merge = new Merge<>(this, that,
         "%s %s", type, urlKey);
      ExportSpecification thisSpecification = this.exportSpecification;
      ExportSpecification thatSpecification = that.exportSpecification;
      Merge<ExportSpecification> specificationMerge =
         ExportSpecification.merge(new Scope("entry merge"),
            thisSpecification, thatSpecification);
      merge.addMerge(specificationMerge);
      exportSpecification = specificationMerge.getValue();
      merge.complete(this);
      return merge;
   }

   /**
    * Merges duplicate supplied entries. Both entries receive the merged
    * export specification.
    *
    * @param predecessor first class path entry
    * @param successor second class path entry
    * @param merge enclosing merge
    * @return predecessor
    */
   static ClassPathEntry merge(ClassPathEntry predecessor,
                               ClassPathEntry successor,
                               Merge<Void> merge) {
      if (!predecessor.resolved) {
         throw new IllegalStateException("that not resolved: " + successor);
      }
      if (!successor.resolved) {
         throw new IllegalStateException("this not resolved: " + predecessor);
      }
      Merge<ClassPathEntry> entryMerge = new Merge<>(predecessor, successor,
         "%s %s", "duplicated supplied entry", predecessor.urlKey);
      ExportSpecification thisSpecification = predecessor.exportSpecification;
      ExportSpecification thatSpecification = successor.exportSpecification;
      Merge<ExportSpecification> specificationMerge =
         ExportSpecification.merge(new Scope("entry merge"),
            thisSpecification, thatSpecification);
      entryMerge.addMerge(specificationMerge);
      // Both entries now refer to the same merged specification object.
      predecessor.exportSpecification = specificationMerge.getValue();
      successor.exportSpecification = specificationMerge.getValue();
      entryMerge.complete(predecessor);
      merge.addMerge(entryMerge);
      return predecessor;
   }

   /**
    * Gets the URL.
    *
    * @return URL
    */
   public URL getUrl() {
      return urlKey.toURL();
   }

   /**
    * Gets the URL key.
    *
    * @return URL key
    */
   public URLKey getUrlKey() {
      return urlKey;
   }

   /**
    * Gets the export linkage.
    *
    * @return export linkage
    */
   public ExportLinkage getExportLinkage() {
      return exportLinkage;
   }

   /**
    * Indicates that the entry is neither a manifest nor a dependency entry.
    *
    * @return {@code true} if supplied
    */
   public boolean isSupplied() {
      return manifestEntry == null && dependency == null;
   }

   /**
    * Indicates that the entry is derived from a manifest class path.
    *
    * @return {@code true} from the manifest
    */
   public boolean isManifest() {
      return manifestEntry != null;
   }

   /**
    * Indicates that the entry is from a library dependency.
    *
    * @return {@code true} if from a dependency
    */
   public boolean isDependency() {
      return dependency != null;
   }

   /**
    * Gets the key of the linked {@code <export-specification>} element.
    *
    * @return key
    */
   public String getLibraryLinkageKey() {
      return libraryLinkageKey;
   }

   /**
    * Indicates that the entry has been marked as having a manifest class path.
    *
    * @return {@code true} if marked
    */
   public boolean isManifestClassPath() {
      return manifestClassPath;
   }

   /**
    * Indicates that the file is directly exported by the library.
    *
    * @return {@code true} if directly exported
    */
   public boolean isManifestExport() {
      return manifestExport;
   }

   /**
    * Gets the dependency owner.
    *
    * @return dependency if dependent
    */
   public LibraryDependency getDependency() {
      return dependency;
   }

   /**
    * Resolves export linkage and comments.
    *
    * @param library export library
    * @param libraryExportSpecifications library export specifications map from
    * 'key' attributes to specifications ({@code null} if reading failed)
    * @param specificationReader exports specification reader
    * @param commentsReader remediation comments reader
    * @param log message logger
    */
   public void resolve(FileExportLibrary library,
                       Map<String,ExportSpecification> libraryExportSpecifications,
                       ExportSpecificationReader specificationReader,
                       RemediationCommentsReader commentsReader,
                       Log log) {
      // Calling this again does nothing. Entries resolved at construction (NULL linkage, manifest
      // and dependency entries) ignore the library passed here.
      if (resolved) {
         return;
      }
      resolvingLibrary = library;
      // The flag is set before any reading, so every failure below still leaves the entry
      // resolved, with a concealed placeholder specification instead of null.
      resolved = true;
      URL url = urlKey.toURL();
      Scope libraryScope = new LibraryScope(null, library);
      switch (exportLinkage) {
         case NONE:
            // NONE conceals everything without reading any file.
            exportSpecification = new ExportSpecification(
               new SpecificationScope(libraryScope, ExportLinkage.NONE),
               CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
            break;
         case EMBEDDED:
            // The specification is read from META-INF/lib-exports.xml under the entry URL.
            URL specificationUrl = URLFactory.newURL(url,
               "META-INF/lib-exports.xml");
            try {
               exportSpecification =
                  specificationReader.read(new SpecificationScope(
                        libraryScope, ExportLinkage.EMBEDDED, null,
                        specificationUrl, null),
                     specificationUrl, URLFileSystem.openInputStream(specificationUrl), log);
            } catch (FileNotFoundException e) {
               // The placeholder carries the exception message. The log then tells a file lacking
               // the specification apart from an entry that is not a regular file at all.
               exportSpecification = new ExportSpecification(
                  new SpecificationScope(libraryScope,
                     ExportLinkage.EMBEDDED, null,
                     url, e.getMessage()),
                  CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
               if (URLFileSystem.isRegularFile(url)) {
                  log.error("library-entry-embedded",
                     "embedded export specification META-INF/lib-exports.xml not found in %s (%s:%d)",
                     URLFileSystem.getPlatformPathName(url),
                     URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
               } else {
                  log.error("library-entry-embedded",
                     "entry with embedded export specification not found at %s (%s:%d)",
                     URLFileSystem.getPlatformPathName(url),
                     URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
               }
            } catch (ParserConfigurationException | IOException | SAXException e) {
               // Parse and read errors also fall back to a concealed placeholder, so callers never
               // see a null specification for EMBEDDED.
               exportSpecification = new ExportSpecification(
                  new SpecificationScope(libraryScope,
                     ExportLinkage.EMBEDDED, null,
                     url, e.getMessage()),
                  CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
               log.error("library-entry-embedded",
                  "embedded export specification META-INF/lib-exports.xml not read at %s: %s (%s:%d)",
                  URLFileSystem.getPlatformPathName(url), e,
                  URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
            }
            break;
         case LIBRARY:
            // Three outcomes are possible: the key maps to a specification; the key maps to null,
            // giving a "failed" placeholder with no further log; or the key is absent, giving a
            // logged "missing" placeholder.
            exportSpecification =
               libraryExportSpecifications.get(libraryLinkageKey);
            if (exportSpecification == null) {
               if (libraryExportSpecifications.containsKey(libraryLinkageKey)) {
                  // Key present with a null specification: reading failed
                  exportSpecification = new ExportSpecification(
                     new SpecificationScope(libraryScope,
                        ExportLinkage.LIBRARY, libraryLinkageKey,
                        null, "failed"),
                     CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
               } else if (libraryLinkageKey.isEmpty()) {
                  // Default key ("") not found
                  log.error("library-entry-key",
                     "<export-specification> element with default key (no key attribute or key=\"\") not found (%s:%d)",
                     URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
                  exportSpecification = new ExportSpecification(
                     new SpecificationScope(libraryScope,
                        ExportLinkage.LIBRARY, libraryLinkageKey,
                        null, "missing"),
                     CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
               } else {
                  log.error("library-entry-key",
                     "<export-specification> element with key=\"%s\" not found (%s:%d)",
                     libraryLinkageKey,
                     URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
                  exportSpecification = new ExportSpecification(
                     new SpecificationScope(libraryScope,
                        ExportLinkage.LIBRARY, libraryLinkageKey,
                        null, "missing"),
                     CompatibilityAccess.CONCEALED, specificationReader.getExportDomain());
               }
            }
            break;
         case ALL:
            // ALL exports everything without reading any file.
            exportSpecification = new ExportSpecification(
               new SpecificationScope(libraryScope, ExportLinkage.ALL),
               CompatibilityAccess.EXPORTED, specificationReader.getExportDomain());
            break;
         default:
            // Linkages not listed above leave the specification null.
            exportSpecification = null;
            break;
      }
      // Remediation comments are read only for EMBEDDED entries.
      switch (exportLinkage) {
         case EMBEDDED:
            URL commentUrl = URLFactory.newURL(url,
               "META-INF/lib-comments.xml");
            try {
               embeddedRemediationComments =
                  commentsReader.read(commentUrl, URLFileSystem.openInputStream(commentUrl), log);
            } catch (FileNotFoundException e) {
               // A missing comments file is normal: it gives an empty map and is not logged.
               embeddedRemediationComments = Collections.emptyMap();
            } catch (ParserConfigurationException | IOException | SAXException e) {
               embeddedRemediationComments = Collections.emptyMap();
               log.error("embedded-comments-not-read",
                  "embedded remediation comments file META-INF/lib-comments.xml not read in %s: %s (%s:%d)",
                  URLFileSystem.getPlatformPathName(url), e,
                  URLFileSystem.getPlatformPathName(library.getOrigin()), line).scope(library);
            }
            break;
         default:
            embeddedRemediationComments = Collections.emptyMap();
            break;
         }
   }

   /**
    * Indicates that the entry has been resolved.
    *
    * @return {@code true} if resolved
    */
   public boolean isResolved() {
      return resolved;
   }

   /**
    * Sets the manifest class path flag.
    */
   void markManifestClassPath() {
      manifestClassPath = true;
   }

   /**
    * Indicates that the resolved entry has been marked as having a manifest
    * class path.
    *
    * @return {@code true} if marked
    */
   public boolean hasManifestClassPath() {
      // This and the two getters below throw until the entry has been resolved.
      if (!resolved) {
         throw new IllegalStateException("entry not resolved");
      }
      return manifestClassPath;
   }

   /**
    * Gets the effective exports specification.
    *
    * @return specification
    */
   public ExportSpecification getResolvedExportSpecification() {
      if (!resolved) {
         throw new IllegalStateException("entry not resolved");
      }
      return exportSpecification;
   }

   /**
    * Gets the remediation comments of the resolved entry.
    *
    * @return comments from the embedded file, otherwise empty
    */
   public Map<String, String> getResolvedRemediationComments() {
      if (!resolved) {
         throw new IllegalStateException("entry not resolved");
      }
      return embeddedRemediationComments;
   }

   @Override
   public boolean equals(Object that) {
      // Equality and hash depend on the URL key alone, so entries with the same URL but a
      // different linkage or origin count as equal in sets and maps.
      return that instanceof ClassPathEntry && urlKey.equals(((ClassPathEntry)that).urlKey);
   }

   @Override
   public int hashCode() {
      return urlKey.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      if (isSupplied()) {
         builder.append("supplied");
      } else if (isManifest()) {
         builder.append("manifest");
      }
      if (isDependency()) {
         builder.append(" dependency");
      }
      builder.append(' ').append(exportLinkage)
         .append(" entry ")
         .append(URLFileSystem.getPlatformPathName(urlKey.toURL()));
      return builder.toString();
   }

   /**
    * URL key of the class path entry.
    */
   private final URLKey urlKey;
   /**
    * Export linkage.
    */
   private final ExportLinkage exportLinkage;
   /**
    * Key of the linked library export specification; {@code ""} for the
    * default key.
    */
   private final String libraryLinkageKey;
   /**
    * Manifest class path flag.
    */
   private boolean manifestClassPath;
   /**
    * Manifest export file indicator.
    */
   private final boolean manifestExport;
   /**
    * Entry line number in owning file, for diagnostic messages; {@code -1}
    * for dependency entries.
    */
   private final int line;
   /**
    * Library dependency owner of a dependent entry or
    * {@code null} for a supplied or manifest entry.
    */
   private final ClassPathEntry manifestEntry;
   /**
    * Library dependency owner of a dependent entry or
    * {@code null} for a supplied or manifest entry.
    */
   private final LibraryDependency dependency;
   /**
    * Library resolving the class path entry.
    */
   private Object resolvingLibrary;
   /**
    * Resolved export specification.
    */
   private ExportSpecification exportSpecification;
   /**
    * Resolved remediation comments.
    */
   private Map<String, String> embeddedRemediationComments;
   /**
    * Resolution flag.
    */
   private boolean resolved;
}
