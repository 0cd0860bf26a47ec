package oracle.javatools.exports.comment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import oracle.ide.net.URLFileSystem;

/**
 *  A utility class that writes an XML remediation comments file.
 *  
 *  This class is NOT multi-thread safe.
 */
public class RemediationCommentsWriter {

  /**
   *  The comment type variant.
   */
  public enum Type {
    
    /**
     *  The comment is stored as an element's text.
     */
    ELEMENT,
    
    /**
     *  The comment is stored as an attribute's value.
     */
    ATTRIBUTE
  }
  
  /**
   *  Element variant.
   */
  public static final Type ELEMENT = Type.ELEMENT;
  
  /**
   *  Attribute variant.
   */
  public static final Type ATTRIBUTE = Type.ATTRIBUTE;
  
  public RemediationCommentsWriter() {
    
  }

  public Type getCommentType() {
    return commentType;
  }

  public void setCommentType( Type commentType) {
    this.commentType = commentType;
  }

  public Charset getEncoding() {
    return encoding;
  }

  public void setEncoding( Charset encoding) {
    this.encoding = encoding;
  }

  public boolean isSorted() {
    return sorted;
  }

  public void setSorted( boolean sorted) {
    this.sorted = sorted;
  }

  /**
   *  Writes an XML remediation comments file.
   *   
   *  @param comments A Map containing names as keys and comments which may contain element markup.
   *  @param fileName The comments XML file
   *  @throws IOException When an I/O error occurs
   */
  public void write( Map<String, String> comments, URL fileName) throws IOException {
    
    // The stream is closed by the private write.
    @SuppressWarnings("resource")
    OutputStream fos = URLFileSystem.openOutputStream( fileName);
    
    write( comments, fos);
  }

  /**
   *  Writes an XML remediation comments file.
   *   
   *  @param comments A Map containing names as keys and comments which may contain element markup.
   *  @param outputFile The comments XML file
   *  @throws IOException When an I/O error occurs
   */
  public void write( Map<String, String> comments, Path outputFile) throws IOException {
    
    // Closed by the private write.
    OutputStream fos = Files.newOutputStream( outputFile);
    write( comments, fos);
  }
  
  /**
   *  Writes an XML remediation comments file to a stream, closing the stream afterwards.
   *   
   *  @param comments A Map containing names as keys and comments which may contain element markup.
   *  @param fos The fileout stream
   *  @throws IOException When an I/O error occurs
   */
  private void write( Map<String, String> comments, OutputStream fos) throws IOException {
    
    // Create one array (of keys) that can be optionally sorted
    String answer[] = comments.keySet().toArray( new String[ comments.size()]);
    // Sorted by natural String order; otherwise the map's iteration order is kept.
    if ( sorted)
      Arrays.sort( answer);
    
    try ( BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( fos, encoding))) {
      
      // The declared encoding names the same charset the writer encodes with, so the two always
      // match.
      bw.write( "<?xml version=\"1.0\" encoding=\"");
      bw.write( encoding.name());
      bw.write( "\" ?>");
      bw.newLine();
        
      bw.write( "<lib-comments xmlns=\"http://xmlns.oracle.com/ide/comment\"");
      // The root start tag is left open until the first comment is written, so a map with nothing
      // to write gives a self-closing root.
      int customizedCount = 0;
      for ( String key : answer) {
        String content = comments.get( key);
        // Null and whitespace-only comments are skipped entirely.
        if ( content != null) {
          content = content.trim();
          if ( !content.isEmpty()) {
            if ( customizedCount++ == 0)
              bw.write( ">");
            
            newLine( 1, bw);
            bw.write( "<comment");
            writeAttribute( "name", key, bw);

            switch ( commentType) {

              case ELEMENT : {

                bw.write( ">");
                newLine( 2, bw);
                // Markup in the comment is escaped, so the reader gets back the same string as
                // text.
                writeElementText( content, bw);
                newLine( 1, bw);
                bw.write( "</comment>");
                break;
              }
              // Last case, so the missing break has no effect.
              case ATTRIBUTE : {

                writeAttribute( "comment", content, bw);
                bw.write( "/>");
              }
            }
          }
        }
      }
      if ( customizedCount == 0)
        bw.write( "/>");
      else {
        bw.newLine();
        bw.write( "</lib-comments>");
      }
      bw.newLine();
    }
  }
  
  /**
   * Escapes only <, > and &. Quotes are legal in element text.
   */
  private void writeElementText( String s, BufferedWriter bw) throws IOException {

    StringBuilder sb = new StringBuilder();

    for ( int xi = 0; xi < s.length(); xi++) {

      char c = s.charAt( xi);

      switch ( c) {

        case '<'  : { sb.append( "&lt;");   break; }
        case '>'  : { sb.append( "&gt;");   break; }
        case '&'  : { sb.append( "&amp;");  break; }
        default   : { sb.append( c);         }
      }
    }
    
    bw.write( sb.toString());
  }

  private static void writeAttribute( String attributeName, Object value, BufferedWriter bw) throws IOException {

    bw.write( ' ');  // gap
    bw.write( attributeName);
    bw.write( "=");

    // Get the attribute as a string

    String valueText = value != null ? value.toString() : "";

    // Choose the attribute quote char

    char quote = valueText.indexOf( '"') >= 0 && valueText.indexOf( '\'') < 0 ? '\'' : '"';

    // Choose the embedded attribute quote substitute string

    String aq = "&apos;";  // single
    String eq = "&quot;";   // double

    // Only the character that matches the chosen quote is escaped; the other is written literally.
    if ( quote == '\'')
      eq = "\"";
    else
      aq = "\'";

    // Start the attribute

    bw.write( quote);

    // Append the attribute, translating &, <, ', and "
    
    StringBuilder sb = new StringBuilder();

    for ( int xi = 0; xi < valueText.length(); xi++) {

      char c = valueText.charAt( xi);

      switch ( c) {

        case '<'  : { sb.append( "&lt;");   break; }
        case '\'' : { sb.append( aq);       break; }
        case '"'  : { sb.append( eq);       break; }
        case '&'  : { sb.append( "&amp;");  break; }
        default   : { sb.append( c);         }
      }
    }
    
    bw.write( sb.toString());
    
    // Close the attribute
    
    bw.write( quote);
  }
  
  /**
   * Each indent level is two spaces.
   */
  private static void newLine( int indent, BufferedWriter bw) throws IOException {    
    bw.newLine();
    for ( int xIndent = 0; xIndent < indent; xIndent++) {
      bw.write( "  ");
    }
  }

  private Type commentType = Type.ELEMENT;
  private Charset encoding = StandardCharsets.UTF_8;
  private boolean sorted;
}
