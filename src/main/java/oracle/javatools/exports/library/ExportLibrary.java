package oracle.javatools.exports.library;

import java.net.URL;
import java.util.List;
import java.util.Map;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFileSystem;

/**
 * JDeveloper library.
 */
public interface ExportLibrary {

   /**
    * The library origin.
    *
    * @return library definition file
    */
   public URL getOrigin();

   /**
    * Gets the library ID.
    *
    * @return JDeveloper library identifier
    */
   public String getId();

   /**
    * Gets the library name.
    *
    * @return JDeveloper library name
    */
   public String getName();

   /**
    * Gets the library description.
    *
    * @return JDeveloper library description
    */
   public String getDescription();

   /**
    * Gets the library export specification paths.
    *
    * @return map from specification key to paths
    */
   public Map<String, List<URL>> getExportSpecificationPaths();

   /**
    * Gets the library remediation comments paths.
    *
    * @return remediation comments paths
    */
   public List<URL> getRemediationCommentsPaths();

   /**
    * Gets the resolved remediation comments.
    *
    * @return effective comment map
    */
   public Map<String,String> getResolvedRemediationComments();

   /**
    * Gets the dependencies.
    *
    * @return library dependencies
    */
   public List<LibraryDependency> getDependencies();

   /**
    * Gets the supplied class path entries.
    *
    * @return supplied entries
    */
   public List<ClassPathEntry> getSuppliedClassPathEntries();

   /**
    * Gets the URLs of the supplied class path.
    *
    * @return URLs
    */
   public List<URL> getSuppliedClassPath();

   /**
    * Gets the resolved class path entries.
    *
    * @return entries
    */
   public List<ClassPathEntry> getResolvedClassPathEntries();

   /**
    * Gets the URLs of the resolved class path entries.
    *
    * @return class path
    */
   public List<URL> getResolvedClassPath();

   /**
    * Gets the resolved and expanded class path entries.
    *
    * @return class path
    */
   public List<ClassPathEntry> getExpandedClassPathEntries();

   /**
    * Gets the URLs of the resolved and expanded class path.
    *
    * @return expanded class path
    */
   public List<URL> getExpandedClassPath();

   /**
    * Indicates if the library has a manifest class path.
    *
    * @return {@code true} if manifest class path present
    */
   public boolean hasManifestClassPath();

   /**
    * Creates a synthetic ID from a library file URL and a name. A JAR file
    * contributes its base name as prefix; a {@code *.library} file in
    * {@code <extension>/plugins/<x>/libraries} contributes {@code oracle.<extension>}.
    *
    * @param script library file URL or {@code null}
    * @param libraryName name
    * @return synthetic ID
    */
   public static String syntheticId(URL script, String libraryName) {
      // With no script, the prefix falls back to "oracle".
      if (script != null) {
         // A URL inside a JAR is reduced to the JAR file, so a library defined inside a JAR takes
         // the JAR's base name.
         if (JarUtil.isJarURL(script)) {
            script = JarUtil.getJarFileURL(script);
         }
         String scriptName = URLFileSystem.getFileName(script);
         // For example, "my-ext.jar" with "Foo Bar" gives "my-ext.foo-bar".
         if (scriptName.endsWith(".jar")) {
            return syntheticId(scriptName.substring(0, scriptName.length()-".jar".length()), libraryName);
         }
         if (scriptName.endsWith(".library")) {
            // Walking up the parents, the first must be "libraries", the second may be anything,
            // and the third must be "plugins". The fourth names the extension, so
            // .../myext/plugins/p/libraries/a.library gives "oracle.myext...".
            int i = 0;
            while ((script = URLFileSystem.getParent(script)) != null) {
               String directoryName = URLFileSystem.getFileName(script);
               switch (++i) {
               case 1:
                  if (!"libraries".equals(directoryName)) {
                     // A mismatch breaks out of the switch, reaching the loop break below, and the
                     // "oracle" fallback is used. Running out of parents also falls back.
                     break;
                  }
                  continue;
               case 3:
                  if (!"plugins".equals(directoryName)) {
                     break;
                  }
                  continue;
               case 4:
                  return syntheticId("oracle." + directoryName, libraryName);
               default:
                  continue;
               }
               // This break is reached only after a switch break and ends the loop; continue skips
               // it.
               break;
            }
         }
      }
      return syntheticId("oracle", libraryName);
   }

   /**
    * Builds the lower-case prefix, a {@code .} separator if the prefix is not
    * empty, and the name in lower case with {@code -} separating each word of
    * letters and digits.
    *
    * @param prefix synthetic name prefix
    * @param name name
    * @return synthetic ID
    */
   public static String syntheticId(String prefix, String name) {
      // For example, prefix "oracle" with name "ADF Faces (Runtime) 11" gives
      // "oracle.adf-faces-runtime-11".
      StringBuilder builder = new StringBuilder(prefix.toLowerCase());
      // An empty prefix adds no dot, so the ID starts with the name itself.
      if (!prefix.isEmpty()) {
         builder.append('.');
      }
      // Starting at a boundary means leading separators add no dash, and a run of separators adds
      // only one.
      boolean boundary = true;
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         // Upper case is folded, while other letters and digits, including non-ASCII ones, are
         // kept. Every other character acts as a separator.
         if (Character.isUpperCase(c)) {
            builder.append(Character.toLowerCase(c));
            boundary = false;
         } else if (Character.isLetterOrDigit(c)) {
            builder.append(c);
            boundary = false;
         } else {
            if (!boundary) {
               builder.append('-');
            }
            boundary = true;
         }
      }
      // Trailing separators would leave one dash at the end, so it is dropped here.
      int last = builder.length()-1;
      if (builder.charAt(last) == '-') {
         builder.setLength(last);
      }
      return builder.toString();
   }
}
