/*
 * Lazily loads a UsesModel for a class path from one of three sources: a file path, a URL, or a
 * bundled default file. get reads the chosen source non-strictly on the first call and returns the
 * same model on later calls.
 */
package oracle.javatools.exports.uses;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import oracle.ide.net.URLKey;
import oracle.javatools.exports.classpath.ClassPathModel;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.data.KnownFile;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.specification.ExportDomain;

public class UsesSupplier
{
  private final Path path;
  private final URL url;
  private final KnownFile defaultFile;
  private final ClassPathModel model;
  private final ExportDomain domain;
  private final NameSpace nameSpace;
  private final Log log;
  /**
   * Null until the first successful get; a read that throws leaves it null, so the next call reads
   * again.
   */
  private UsesModel cache;

  /**
   * Takes the export domain and the name space from the model itself.
   */
  public UsesSupplier(Path path, KnownFile defaultFile, ClassPathModel model, Log log)
  {
    this.path = path;
    this.url = null;
    this.defaultFile = defaultFile;
    this.model = model;
    this.domain = model.getDomain();
    this.nameSpace = model.getNameSpace();
    this.log = log;
  }

  public UsesSupplier(URL url, KnownFile defaultFile, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, Log log)
  {
    this.path = null;
    this.url = url;
    this.defaultFile = defaultFile;
    this.model = model;
    this.domain = domain;
    this.nameSpace = nameSpace;
    this.log = log;
  }

  public UsesSupplier(Path path, KnownFile defaultFile, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, Log log)
  {
    this.path = path;
    this.url = null;
    this.defaultFile = defaultFile;
    this.model = model;
    this.domain = domain;
    this.nameSpace = nameSpace;
    this.log = log;
  }

  public UsesModel get() throws CommandException
  {
    if (cache == null)
    {
      UsesModel uses = new UsesModel(model);
      // A path wins over a URL, and the default file is used only when neither was given.
      if (path != null)
      {
        UsesReaderWriter.readUses(uses, path, nameSpace, false, log.child(new Tag("scope", new PathKey(path))));
      }
      else if (url != null)
      {
        UsesReaderWriter.readUses(uses, url, nameSpace, false, log.child(new Tag("scope", URLKey.getInstance(url))));
      }
      else
      {
        URL url = defaultFile.getUrl();
        InputStream stream = defaultFile.getStream();
        // The default file's stream is required; if there is none, the read fails with an error
        // naming its URL.
        if (stream == null)
          throw new CommandException("Client uses %s not read", url);

        UsesReaderWriter.readUses(uses, url, stream, nameSpace, false, log.child(new Tag("scope", url)));
      }

      cache = uses;
    }

    return cache;
  }
}
