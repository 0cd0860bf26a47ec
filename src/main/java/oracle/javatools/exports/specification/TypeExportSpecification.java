/*
 * Holds how a type is exported: its own access, the access for extending it, explicit per-member
 * access values, and a default for every other member. The only constructor fills in defaults and
 * rejects any extension, member or default access more exported than the type access, so merged
 * results obey the same rules. merge combines two specifications through a tree of Merge records,
 * taking the more exported value wherever the two differ and recording a warning for each
 * conflict. The lookup methods answer member queries from the explicit map and fall back to the
 * default member access.
 */
package oracle.javatools.exports.specification;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.MemberName;

/**
 * Specification of type exports.
 */
public class TypeExportSpecification
{
   public TypeExportSpecification(CompatibilityAccess access,
                                  CompatibilityAccess extension,
                                  Map<MemberName,CompatibilityAccess> members,
                                  CompatibilityAccess defaultMemberAccess)
   {
      // Extension may be null only when the type access is null too, which is what DEFAULT_NULL
      // relies on.
      if ((extension == null) && (access != null))
         throw new IllegalStateException("extension null when access not");
      // A null map becomes an empty one and a null default inherits the type access. So
      // DEFAULT_EXPORTED ends up with no explicit members and EXPORTED as its default.
      if (members == null)
         members = Collections.emptyMap();
      if (defaultMemberAccess == null)
         defaultMemberAccess = access;
      if (CompatibilityAccess.isMoreExported(extension, access))
         throw new IllegalStateException("extension more exported than access");
      // Explicit members are only allowed beside a concealed default member access, so a non-empty
      // map always comes with a concealed default.
      if ((!members.isEmpty()) &&
          (!CompatibilityAccess.isConcealed(defaultMemberAccess)))
      {
         throw new IllegalStateException("members itemized but default member access not concealed");
      }
      for (CompatibilityAccess memberAccess : members.values())
         if (CompatibilityAccess.isMoreExported(memberAccess, access))
            throw new IllegalStateException("member access more exported than access");
      if (CompatibilityAccess.isMoreExported(defaultMemberAccess, access))
         throw new IllegalStateException("default member access more exported than access");

      // The map is stored as passed rather than copied, so later changes the caller makes to it
      // show through getMember.
      this.access = access;
      this.extension = extension;
      this.members = members;
      this.defaultMemberAccess = defaultMemberAccess;
   }

   public Merge<TypeExportSpecification> merge(TypeExportSpecification that)
   {
      // Both sides' access must pass isExportedOrRestricted, otherwise an IllegalStateException
      // naming the offending side is thrown before any Merge is built.
      if (!CompatibilityAccess.isExportedOrRestricted(this.access))
         throw new IllegalStateException("merging concealed or uncontrolled type: " + this);
      if (!CompatibilityAccess.isExportedOrRestricted(that.access))
         throw new IllegalStateException("merging concealed or uncontrolled type: " + that);
      Merge<TypeExportSpecification> merge = new Merge<>(this, that, "type export specification");
      // When completeIfEqual succeeds, the method returns at once and skips the field-by-field
      // merges below.
      if (merge.completeIfEqual())
         return merge;

      CompatibilityAccess thisAccess = getAccess();
      CompatibilityAccess thatAccess = that.getAccess();
      Merge<CompatibilityAccess> mergedAccess =
         new Merge<>(thisAccess, thatAccess, "access");
      // Differing access values resolve to the more exported one, recorded as a warning on this
      // sub-merge. Extension and default member access follow the same pattern.
      if (!mergedAccess.completeIfEqual())
         mergedAccess.completeWarning(CompatibilityAccess.mostExported(thisAccess,
                                                                       thatAccess));
      merge.addMerge(mergedAccess);

      CompatibilityAccess thisExtension = getExtension();
      CompatibilityAccess thatExtension = that.getExtension();
      Merge<CompatibilityAccess> mergedExtension =
         new Merge<>(thisExtension, thatExtension, "extension");
      if (!mergedExtension.completeIfEqual())
         mergedExtension.completeWarning(CompatibilityAccess.mostExported(thisExtension,
                                                                          thatExtension));
      merge.addMerge(mergedExtension);

      CompatibilityAccess thisDefaultMemberAccess = getDefaultMemberAccess();
      CompatibilityAccess thatDefaultMemberAccess = that.getDefaultMemberAccess();
      Merge<CompatibilityAccess> mergedDefaultMemberAccess =
         new Merge<>(thisDefaultMemberAccess, thatDefaultMemberAccess, "default member access");
      // Stays null unless the two default member accesses differ. In that case it holds the
      // winning, more exported default, which drives the member adjustment below.
      CompatibilityAccess adjustedAccess = null;
      if (!mergedDefaultMemberAccess.completeIfEqual())
      {
         mergedDefaultMemberAccess.completeWarning(CompatibilityAccess.mostExported(thisDefaultMemberAccess,
                                                                                    thatDefaultMemberAccess));
         adjustedAccess = mergedDefaultMemberAccess.getValue();
      }
         merge.addMerge(mergedDefaultMemberAccess);

      Map<MemberName,CompatibilityAccess> thisMembers = members;
      Map<MemberName,CompatibilityAccess> thatMembers = that.members;
      Merge<Map<MemberName,CompatibilityAccess>> mergedMembers =
         new Merge<>(thisMembers, thatMembers, "members");
      if (!mergedMembers.completeIfEqual())
      {
         // An empty map with exported access wins outright, and an empty map on a concealed or
         // null side yields to the other side's members. These checks run in order, so this side
         // is preferred when both qualify.
         if (thisMembers.isEmpty() && CompatibilityAccess.isExported(thisAccess))
            mergedMembers.complete(thisMembers);
         else if (thatMembers.isEmpty() && CompatibilityAccess.isExported(thatAccess))
            mergedMembers.complete(thatMembers);
         else if (thisMembers.isEmpty() && CompatibilityAccess.isConcealedOrNull(thisAccess))
            mergedMembers.complete(thatMembers);
         else if (thatMembers.isEmpty() && CompatibilityAccess.isConcealedOrNull(thatAccess))
            mergedMembers.complete(thisMembers);
         else
         {
            // When the defaults differed, members listed only on the side whose default lost would
            // fall to the winning default on the other side. Each of them is therefore merged with
            // that winning default instead.
            if (adjustedAccess != null)
            {
               Map<MemberName,CompatibilityAccess> lessExportedMembers;
               Map<MemberName,CompatibilityAccess> moreExportedMembers;
               // An identity comparison picks the side whose default won. The other side's map is
               // copied so its entries can be removed or rewritten without touching the original.
               if (adjustedAccess == thisDefaultMemberAccess)
               {
                  thatMembers = lessExportedMembers = new LinkedHashMap<>(thatMembers);
                  moreExportedMembers = thisMembers;
               }
               else
               {
                  thisMembers = lessExportedMembers = new LinkedHashMap<>(thisMembers);
                  moreExportedMembers = thatMembers;
               }

               for (Iterator<Map.Entry<MemberName,CompatibilityAccess>> i = lessExportedMembers.entrySet().iterator();
                    i.hasNext();)
               {
                  Map.Entry<MemberName,CompatibilityAccess> entry = i.next();
                  if (moreExportedMembers.containsKey(entry.getKey()))
                     continue;

                  Merge<CompatibilityAccess> mergedMember =
                     new Merge<>(entry.getValue(), adjustedAccess, "member");
                  if (!mergedMember.completeIfEqual())
                     mergedMember.completeWarning(CompatibilityAccess.mostExported(entry.getValue(),
                                                                                   adjustedAccess));

                  // An entry that resolves to the winning default is dropped, because the default
                  // now covers it. Otherwise it stays explicit with the merged value.
                  if (adjustedAccess == mergedMember.getValue())
                  {
                     i.remove();
                  }
                  else
                  {
                     entry.setValue(mergedMember.getValue());
                     merge.addMerge(mergedMember);
                  }
               }
            }

            // The union starts from this side's entries, and putIfAbsent returns the existing
            // value on a name clash, which is then merged. For example, this {a: X} and that {a:
            // Y, b: Z} give {a: more exported of X and Y, b: Z}, with a warning only if X and Y
            // differ.
            Map<MemberName,CompatibilityAccess> union = new LinkedHashMap<>(thisMembers);
            for (Map.Entry<MemberName,CompatibilityAccess> entry : thatMembers.entrySet())
            {
               MemberName memberName = entry.getKey();
               CompatibilityAccess thatMember = entry.getValue();
               CompatibilityAccess thisMember = union.putIfAbsent(memberName, thatMember);
               if (thisMember != null)
               {
                  Merge<CompatibilityAccess> mergedMember =
                     new Merge<>(thisMember, thatMember, "member");
                  if (!mergedMember.completeIfEqual())
                     mergedMember.completeWarning(CompatibilityAccess.mostExported(thisMember,
                                                                                   thatMember));

                  union.put(memberName, mergedMember.getValue());
                  mergedMembers.addMerge(mergedMember);
               }
            }
            // An empty union is replaced by the shared Collections.emptyMap instance.
            if (union.isEmpty())
               union = Collections.emptyMap();

            mergedMembers.complete(union);
         }
      }
      merge.addMerge(mergedMembers);

      // Building the result re-runs the constructor checks, so a merged combination that breaks
      // them throws IllegalStateException here.
      merge.complete(new TypeExportSpecification(mergedAccess.getValue(),
                                                 mergedExtension.getValue(),
                                                 mergedMembers.getValue(),
                                                 mergedDefaultMemberAccess.getValue()));
      return merge;
   }

   public CompatibilityAccess getAccess()
   {
      return access;
   }

   public CompatibilityAccess getExtension()
   {
      return extension;
   }

   public CompatibilityAccess getMember(MemberName name)
   {
      // Names absent from the explicit map fall back to the default member access, which is null
      // for DEFAULT_NULL.
      return members.getOrDefault(name, defaultMemberAccess);
   }

   public CompatibilityAccess getMemberUnqualified(MemberName name)
   {
      // Returns the value of the first entry, in map iteration order, for which
      // compareToUnqualified returns zero, otherwise the default member access.
      for (Map.Entry<MemberName,CompatibilityAccess> entry : members.entrySet())
      {
         if (name.compareToUnqualified(entry.getKey()) == 0)
            return entry.getValue();
      }
      return defaultMemberAccess;
   }

   public boolean isMemberExplicit(MemberName name)
   {
      return members.containsKey(name);
   }

   public boolean isMemberExplicitUnqualified(MemberName name)
   {
      boolean result = false;
      // Scans every key without stopping early and reports whether any of them matches under
      // compareToUnqualified.
      for (MemberName key : members.keySet())
      {
         if (name.compareToUnqualified(key) == 0)
            result = true;
      }
      return result;
   }

   // This is not to be exposed.
   Set<MemberName> getMemberNames()
   {
      // Returns the key set view of the stored map, not a copy.
      return members.keySet();
   }

   public CompatibilityAccess getDefaultMemberAccess()
   {
      return defaultMemberAccess;
   }

   @Override
   public boolean equals(Object object)
   {
      if (!(object instanceof TypeExportSpecification))
         return false;

      TypeExportSpecification that = (TypeExportSpecification)object;
      // Access values are compared by identity, while the member maps use Objects.equals. hashCode
      // hashes the same four fields.
      if (this.access != that.access)
         return false;
      if (this.extension != that.extension)
         return false;
      if (this.defaultMemberAccess != that.defaultMemberAccess)
         return false;
      if (!Objects.equals(this.members, that.members))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(access, extension, members, defaultMemberAccess);
   }

   @Override
   public String toString()
   {
      // Prints the access, the member map and the default member access back to back, leaving out
      // the extension.
      StringBuilder builder = new StringBuilder();
      builder.append(access);
      builder.append(members == null ? "[*]" : members);
      builder.append(defaultMemberAccess);
      return builder.toString();
   }

   /**
    * Shared specifications with no itemized members, where every member takes the type's own
    * access.
    */
   public static final TypeExportSpecification DEFAULT_EXPORTED =
      new TypeExportSpecification(CompatibilityAccess.EXPORTED,
                                  CompatibilityAccess.EXPORTED,
                                  null,
                                  CompatibilityAccess.EXPORTED);

   public static final TypeExportSpecification DEFAULT_RESTRICTED =
      new TypeExportSpecification(CompatibilityAccess.RESTRICTED,
                                  CompatibilityAccess.RESTRICTED,
                                  null,
                                  CompatibilityAccess.RESTRICTED);

   public static final TypeExportSpecification DEFAULT_CONCEALED =
      new TypeExportSpecification(CompatibilityAccess.CONCEALED,
                                  CompatibilityAccess.CONCEALED,
                                  null,
                                  CompatibilityAccess.CONCEALED);

   /**
    * The all-null specification, which the constructor accepts because extension, access and
    * default are all null.
    */
   public static final TypeExportSpecification DEFAULT_NULL =
      new TypeExportSpecification(null, null, null, null);

   private final CompatibilityAccess access;
   private final CompatibilityAccess extension;
   private final Map<MemberName,CompatibilityAccess> members;
   private final CompatibilityAccess defaultMemberAccess;
}
