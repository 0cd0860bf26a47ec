/*
 * Describes where an export specification came from and renders it as text relative to a base
 * path. The constructors check which combinations of linkage type, library key and file URL are
 * allowed, then store them in final fields. toString(Path) switches on the linkage type to print a
 * label or a relativized location, then appends the inherited description after a colon. When
 * there is no type, only the description is printed.
 */
package oracle.javatools.exports.specification;

import java.net.URL;
import java.nio.file.Path;

import oracle.ide.net.JarUtil;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Scope;

/**
 * Scope describing specification of exports.
 */
public class SpecificationScope extends Scope
{
   public SpecificationScope(Scope parent, ExportLinkage type, String key,
                       URL file, String description)
   {
      super(parent, description);
      if (parent == null)
         throw new NullPointerException("scope == null");
      if (type == null)
         throw new NullPointerException("type == null");
      // An embedded specification needs a file, because toString passes it to
      // JarUtil.getJarFileURL to render it.
      if ((type == ExportLinkage.EMBEDDED) && (file == null))
         throw new NullPointerException("file == null");
      this.type = type;
      this.key = key;
      this.file = file;
   }

   public SpecificationScope(Scope parent, ExportLinkage type, String key)
   {
      // Delegates with no file or description, then rejects any type other than LIBRARY. A null
      // type already fails in the delegated constructor with a NullPointerException.
      this(parent, type, key, null, null);
      if (type != ExportLinkage.LIBRARY)
         throw new IllegalStateException("type != LinkType.LIBRARY");
   }

   public SpecificationScope(Scope parent, ExportLinkage type)
   {
      super(parent, null);
      if (type == null)
         throw new NullPointerException("type == null");
      // EMBEDDED and LIBRARY must go through the constructors that carry a file or key, so this
      // one only accepts the other linkage types, such as NONE, ALL or NULL.
      if (type == ExportLinkage.EMBEDDED)
         throw new IllegalStateException("type == EMBEDDED");
      if (type == ExportLinkage.LIBRARY)
         throw new IllegalStateException("type == LIBRARY");
      this.type = type;
      this.file = null;
      this.key = null;
   }

   public SpecificationScope(Scope parent, String description)
   {
      super(parent, description);
      // A null type marks a scope that is only a description, and toString then prints just that
      // description.
      this.type = null;
      this.file = null;
      this.key = null;
   }

   public SpecificationScope(String description)
   {
      super((Scope)null, description);
      this.type = null;
      this.file = null;
      this.key = null;
   }

   @Override
   public String toString(Path basePath)
   {
      StringBuilder builder = new StringBuilder();

      if (type != null)
      {
         switch (type)
         {
            case NONE:
            {
               builder.append("none");
               break;
            }
            case EMBEDDED:
            {
               builder.append(Paths.relativize(JarUtil.getJarFileURL(file),
                                               basePath));
               break;
            }
            case LIBRARY:
            {
               if (file != null)
               {
                  builder.append(Paths.relativize(file, basePath));
               }
               else
               {
                  // With no file, a library is named by its key. For example, key "core" with
                  // description "x" renders as library[core]:x.
                  builder.append("library");
                  if (key != null)
                     builder.append('[').append(key).append(']');
               }
               break;
            }
            case ALL:
            {
               builder.append("all");
               break;
            }
            case NULL:
            {
               builder.append("-");
               break;
            }
         }

         // A null description adds nothing, so a NONE scope without one renders as just "none".
         if (getDescription() != null)
            builder.append(':').append(getDescription());
      }
      else
      {
         if (getDescription() != null)
            builder.append(getDescription());
      }

      return builder.toString();
   }

   private final ExportLinkage type;
   private final String key;
   private final URL file;
}
