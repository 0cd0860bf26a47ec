package oracle.javatools.exports.ant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.comment.RemediationCommentsWriter;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Message;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.Resources;
import org.xml.sax.SAXException;

/**
 * Merge remediation comments files.
 * <p>
 * This program merges multiple remediation comments files into a single file.
 * <p>
 * The comments files can either "comma" format or "element" format.
 * Any mixture of "comma" and "element" files can be merged.
 * <p>
 * Issues with a comments file are reported via Ant project logging. The program
 * proceeds ignoring erroneous entries.
 * <p>
 * Issues with the (consistency of the) comments are reported
 * via Ant project logging. The program proceeds despite the errors and
 * the merged comments file does not include the problematic comments.
 * <p>
 * The output file is verified by reading it and comparing it to the in memory
 * comments used to generate it.
 * <p>
 */
public class MergeCommentsTask extends Task {

  /**
   * Create an empty MergeComments instance to configure and execute.
   */
  public MergeCommentsTask() {}

  /**
   * Assign a File containing remediation comments to be merged
   * into the output file. The file may be in "comma" or
   * "element" format.
   * <p>
   * @param file File containing remediation comments.
   */
  public void setFile(File file) {
    // Each call adds one more input. Inputs are read in the order they were added, and that order
    // matters because the first file to supply a key wins.
    files.add(new FileResource(file));
  }

  /**
   * Specify the output file.
   * <p>
   * This parameter is required.
   * <p>
   * @param file output file.
   */
  public void setToFile(File file) {
    this.toFile  = file;
  }

  /**
   * Specify the output type of file.
   * <p>
   * Legal values are <code>comma</code> or <code>element</code> (the default).
   * <p>
   * @param newType either <code>comma</code> or <code>element</code> (default)
   */
  public void setCommentType(String newType) {
    // Trimmed and upper-cased before the enum lookup, so " comma " selects COMMA. A name that
    // matches no constant makes valueOf throw IllegalArgumentException.
    commentType = RemediationCommentsWriter.Type
    .valueOf(newType.trim().toUpperCase());
  }

  /**
   * Adds a collection of resources to merge.
   * <p>
   * Each resource should contain comments in "comma" or
   * "element" format.
   * <p>
   * @param rc resources containing comments files
   */
  public void add(ResourceCollection rc) {
     // Shares the same ordered input list as setFile, so nested file attributes and collections
     // are read in the order they appear.
     files.add(rc);
  }

  /**
   * Fail the task if an error occurs.
   * <p>
   * @param failOnError fail the task on error (if <code>true</code>)
   */
  public void setFailOnError(boolean failOnError) {
     this.failOnError  = failOnError;
  }

  /**
   * Merge supplied remediation comments files into the specified output file.
   */
  @Override
  public void execute() {
    // One reader serves both the inputs and the verification read-back, so both are parsed with
    // the same settings.
    RemediationCommentsReader rcr = new RemediationCommentsReader(
        StringPool.synchronizedPool(), true, false);
    RemediationCommentsWriter rcw = new RemediationCommentsWriter();
    rcw.setCommentType(commentType);

    // Holds the merged result as key to comment. It is filled first-come, so an earlier input
    // always takes precedence.
    Map<String,String> merged = new HashMap<>();
    for (Iterator<?> itr = files.iterator(); itr.hasNext(); ) {
      Resource file = (Resource)itr.next();
      String fileName = file.getName();
      // Each input gets its own Log, so the issue count reported for a file covers only that file.
      try (InputStream content = file.getInputStream()) {
        Log collector = Log.newLog();
        Map<String,String> other = rcr.read(fileName, content, collector);
        Collection<Message> messages = collector.getMessages();
        if (!messages.isEmpty()) {
          log("Comments file " + fileName + " has " +
            messages.size() + " issue" + (messages.size() == 1  ? ":":"s:"));
          for (Message message : messages) {
            log("    " + message.getMessage());
          }
        }

        for (Map.Entry<String,String> entry : other.entrySet()) {
          // putIfAbsent keeps the first comment. A later entry for the same key is dropped and
          // logged as an error, even when its text is identical.
          String previousComment = merged.putIfAbsent(entry.getKey(),
                                                         entry.getValue());
          if (previousComment != null) {
              log("Duplicate comment ignored for " + entry.getKey() +
                       " in " + fileName, Project.MSG_ERR);
          }
        }

      } catch(IOException | ParserConfigurationException | SAXException e) {
        // A read or parse failure aborts the whole task, whatever failOnError is set to.
        throw new BuildException("Exception reading " +
                    fileName + ": " + e, e);
      }
    }

    // Write all merged comments to the output file.
    try {
      // toFile is required. Without setToFile, toFile.toPath() throws NullPointerException here.
      rcw.write(merged, toFile.toPath());
    } catch(IOException e) {
      throw new BuildException("Exception writing " + toFile + ": " + e, e);
    }

    // Verify output file.
    try {
      Log collector = Log.newLog();
      Map<String,String> actual = rcr.read(toFile.toPath(), collector);
      Collection<Message> messages = collector.getMessages();
      if (!messages.isEmpty()) {
        log("Comments file " + toFile + " has " +
            messages.size() + " issue" + (messages.size() == 1  ? ":":"s:"));
        for (Message message : messages) {
          log("    " + message.getMessage());
        }
      }

      int deviations = 0;
      for (Iterator<Map.Entry<String,String>> itr = merged.entrySet().iterator();
          itr.hasNext(); ) {
        Map.Entry<String,String> entry = itr.next();
        String expect = entry.getKey();
        String expectComment = entry.getValue();
        // Removing each expected key means that whatever is left in actual afterwards was written
        // but never merged.
        String actualComment = actual.remove(expect);

        // An empty expected comment matches only when the key was not read back at all. A
        // non-empty one must read back exactly equal.
        boolean same = expectComment.isEmpty()
            ? actualComment == null
            : expectComment.equals(actualComment);
        if (!same) {
          // The header line is logged once, just before the first deviation.
          if (deviations++ == 0) {
            log("Verifying " + toFile + " failed:", Project.MSG_ERR);
          }
          log("Key: " + expect, Project.MSG_ERR);
          log("  Expected: " + expectComment, Project.MSG_ERR);
          log("  Actual:   " + actualComment, Project.MSG_ERR);
        }
      }

      // Unexpected extra entries always fail the task, independent of failOnError.
      if (!actual.isEmpty()) {
        throw new BuildException("unexpected comments in " +
            toFile + ": " + actual);
      }

      if (deviations > 0) {
        // Pluralises the count, for example 1 gives "1 discrepancy" and 3 gives "3 discrepancies".
        String syntax = deviations + " discrepanc" + (deviations == 1 ? "y"  : "ies") +
            " verifying " + toFile;
        // Only deviations honour failOnError. Without it they are logged as errors and the task
        // succeeds.
        if (failOnError) throw new BuildException(syntax);
        log(syntax, Project.MSG_ERR);
      }
    } catch(ParserConfigurationException | SAXException |
        IOException e) {
      throw new BuildException("Exception verifying " +
          toFile + ": " + e, e);
    }
  }

  /** Remediation comments output file */
  private File        toFile;
  /** Type of comments file, either comma or element (the default) format */
  private RemediationCommentsWriter.Type commentType = RemediationCommentsWriter.Type.ELEMENT;
  /** Inputs to merge and compare  */
  private Resources   files       = new Resources();

  /** Fail on error */
  private boolean     failOnError;
}
