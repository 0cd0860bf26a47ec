package oracle.javatools.exports.comment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.util.NullArgumentException;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  A utility class that reads an XML remediation comments file.
 * 
 *  This class is NOT multi-thread safe.
 */
public class RemediationCommentsReader extends DefaultHandler {

  /**
   *  Default constructor. {@link #getCommentPool()} returns a <code>StringPool.nullPool()</code>, {@link #isSchemaValidating()}
   *  returns false, and {@link #isQuiet()} returns false.
   */
  public RemediationCommentsReader() {
    // Delegates with a null pool and both flags false.
    this( StringPool.nullPool(), false, false);
  }

  /**
   *  Configure the comments reader.
   *  @param commentPool The comments pool
   *  @param schemaValidating When true schema validation is performed
   *  @param quiet When true non-fatal messages are suppressed
   */
  public RemediationCommentsReader( StringPool commentPool, boolean schemaValidating, boolean quiet) {

    this.commentPool = commentPool;
    this.schemaValidating = schemaValidating;
    this.quiet = quiet;
  }

  /**
   *  Returns the comments pool used to store all comment strings.
   *  @return The comments pool
   */
  public StringPool getCommentPool() {

    return commentPool;
  }

  /**
   *  Sets the comments pool used to store all comment strings.
   *  @param commentPool The comments pool
   */
  public void setCommentPool( StringPool commentPool) {

    if ( commentPool == null)
      throw new NullArgumentException( "commentPool null");

    this.commentPool = commentPool;
  }

  /**
   *  Get the schema validating flag.
   *  @return True when schema validation is required
   */
  public boolean isSchemaValidating() {

    return schemaValidating;
  }

  /**
   *  Set the schema validating flag.
   *  @param schemaValidating The new schema validating flag
   */
  public void setSchemaValidating( boolean schemaValidating) {

    // If the flag changes then remove the old parser

    if ( schemaValidating != this.schemaValidating) {

      this.schemaValidating = schemaValidating;
      // The cached parser is built for one validating mode, so a change of flag drops it and the
      // next read builds a parser for the new mode.
      parser = null;
    }
  }

  /**
   *  Gets the quiet flag.
   *  @return The log file is quiet
   */
  public boolean isQuiet() {

    return quiet;
  }

  /**
   *  Sets the quiet flag.
   *  @param quiet When true the log file is quiet
   */
  public void setQuiet( boolean quiet) {

    this.quiet = quiet;
  }

  /**
   *  Reads an {@code lib-comments} XML file.
   *  @param fileName The input file URL
   *  @param log The log file or null
   *  @return A map of comment -> comment mappings
   *  @throws ParserConfigurationException When there is a failure creating the parser
   *  @throws SAXException When there is a XML parsing failure
   *  @throws IOException When an I/O error occurs
   */
  public Map<String, String> read( URL fileName, Log log) throws ParserConfigurationException, SAXException, IOException {

    // The stream is closed when this returns, whether or not parsing succeeds.
    try ( InputStream inputStream = URLFileSystem.openInputStream( fileName)) {

      return read( fileName, inputStream, log);
    }
  }

  /**
   *  Reads an {@code lib-comments} XML file.
   *  @param fileName The input file
   *  @param log The log file or null
   *  @return A map of comment -> comment mappings
   *  @throws ParserConfigurationException When there is a failure creating the parser
   *  @throws SAXException When there is a XML parsing failure
   *  @throws IOException When an I/O error occurs
   */
  public Map<String, String> read( Path fileName, Log log) throws ParserConfigurationException, SAXException, IOException {

    try ( InputStream inputStream = Files.newInputStream( fileName)) {

      return read( fileName, inputStream, log);
    }
  }

  /**
   *  Reads an {@code lib-comments} XML file.
   *  @param fileName The input file
   *  @param inputStream The input stream
   *  @param log The log file or null
   *  @return A map of comment -> comment mappings
   *  @throws ParserConfigurationException When there is a failure creating the parser
   *  @throws SAXException When there is a parsing failure
   *  @throws IOException When an I/O error occurs
   */
  public Map<String, String> read( Object fileName, InputStream inputStream, Log log) throws ParserConfigurationException, SAXException, IOException {

    // Stored before the null check so the error message, and later log scopes, can name the
    // source.
    this.fileName = fileName;

    // Validate the input stream

    if ( inputStream == null)
      throw new IOException( "null input stream for " + fileName());

    // Create the parser

    if ( parser == null) {

      if ( schemaValidating) {
      
        // The schema is a resource that sits beside this class.
        Schema schema;
        try ( InputStream schemaStream = RemediationCommentsReader.class.getResourceAsStream( "lib-comments.xsd")) {
          Source schemaSource = new StreamSource( schemaStream);
        
          SchemaFactory schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI);
          schema = schemaFactory.newSchema( schemaSource);
        }
  
        SAXParserFactory saxFactory = SAXParserFactory.newInstance( "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
        saxFactory.setNamespaceAware( true);
        // DTD validation stays off; validation comes only from the schema set on the factory.
        saxFactory.setValidating( false);
        saxFactory.setSchema( schema);

        // Do not resolve external entities
        saxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
        
        parser = saxFactory.newSAXParser();
      }
      else {
        
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();

        // Do not resolve external entities
        saxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);

        parser = saxFactory.newSAXParser();
      }
    }

    // Create the comments map

    comments = new LinkedHashMap<>();
    this.log = log;

    // Reset so a failure before the first element does not report the position left over from an
    // earlier read.
    line = 0;
    column = 0;

    // This object is the handler, so its per-parse fields are only valid while this call runs; one
    // read must finish before another starts on the same instance.
    parser.parse( inputStream, this);

    // An empty result is the shared immutable empty map. Otherwise the caller gets the map in
    // document order.
    Map<String, String> answer = comments.isEmpty() ? Collections.<String, String>emptyMap() : comments;
    // Cleared so this reader keeps no reference to the map it has handed out.
    comments = null;

    return answer;
  }

  //
  //  SAX Handler methods
  //

  /**
   *  Notification of start of an element.
   */
  @Override
  public void startElement( String uri, String localName, String qualifiedName, Attributes attributes) throws SAXException {

    // Without a locator, line and column keep their last values.
    if ( locator != null) {

      line = locator.getLineNumber();
      column = locator.getColumnNumber();
    }

    // Matches on the qualified name, so the elements are expected without a prefix, as the writer
    // emits them.
    switch ( qualifiedName) {

      case "lib-comments" : {

        assert ( comments != null);
        break;
      }
      case "comment" : {

        // Held until the matching end element stores the entry.
        name = attributes.getValue( "name");

        if ( name == null)
          throw new SAXException( "name attribute required ( " + fileName() + ":" + line + ")");

        // A comment's comment may be specified as an attribute or an element

        if ( ( comment = attributes.getValue( "comment")) != null) {

          // Just pool the comment

          comment = commentPool.pool( comment.trim());
          // A null builder means text and child elements inside an attribute-form comment are
          // ignored.
          commentBuilder = null;

        }
        else {

          // Create a builder for the comment content (may include child elements)

          commentBuilder = new StringBuilder();
        }

        break;
      }
      // Inside an element-form comment, child elements are rebuilt as markup in the comment text.
      // Outside one they are ignored.
      default : {

        // Collect comment element content and attributes

        if ( commentBuilder != null) {

          // Append the start of child element plus attributes

          commentBuilder.append( '<').append( qualifiedName);

          for ( int attribute = 0, limit = attributes.getLength(); attribute < limit; attribute++) {

            commentBuilder.append( ' ');
            commentBuilder.append( attributes.getQName( attribute));

            commentBuilder.append( '=');

            String value = attributes.getValue( attribute);
            // Uses double quotes unless the value contains one, in which case it uses single
            // quotes.
            char quote = value.indexOf( '"') < 0 ? '"' : '\'';
            commentBuilder.append( quote);

            commentBuilder.append( value);
            commentBuilder.append( quote);
          }

          commentBuilder.append( '>');
        }
      }
    }
  }

  /**
   *  Receive notification of character data inside an element.
   */
  @Override
  public void characters( char[] ch, int start, int length) throws SAXException {

    // Text is collected only while inside an element-form comment.
    if ( commentBuilder != null)
      commentBuilder.append( ch, start, length);
  }

  @Override
  public void ignorableWhitespace( char[] ch, int start, int length) throws SAXException {

    // Whitespace is kept like other text and is only trimmed at the end.
    if ( commentBuilder != null)
      commentBuilder.append( ch, start, length);
  }

  /**
   *  Notification of end of an element.
   */
  @Override
  public void endElement( String uri, String localName, String qualifiedName) throws SAXException {

    switch ( qualifiedName) {

      case "lib-comments" : {

        assert ( comments != null);
        break;
      }
      case "comment" : {

        // A null comment means the element form; the collected text is trimmed and pooled.
        if ( comment == null)
          comment = commentPool.pool( commentBuilder.toString().trim());

        // The first definition of a name wins. Later duplicates are only reported.
        String predecessor = comments.putIfAbsent( name, comment);
        
        if ( predecessor != null && log != null && !quiet)
          log.warning( "comments-duplicate-comment,", "duplicate comment for %s (%s:%d)", name, fileName, line)
             .scope( fileName);

        // Reset so text after this element is not appended to the next entry.
        comment = null;
        commentBuilder = null;

        break;
      }
      default : {

        if ( commentBuilder != null)
          commentBuilder.append( "</").append( qualifiedName).append( '>');
      }
    }
  }

  //
  //  SAX ErrorHandler methods
  //

  @Override
  public void warning( SAXParseException e) throws SAXException {

    // With no log, warnings are dropped.
    if ( log != null)
      log.warning( "comments-schema-validation-warning", "%s (%s:%d)", e.getMessage(), fileName, e.getLineNumber())
         .scope( fileName);
  }

  @Override
  public void error( SAXParseException e) throws SAXException {

    // Errors are logged and parsing continues. With no log they are dropped. Fatal errors still
    // throw through the default handler.
    if ( log != null)
      log.error( "comments-schema-validation-error", "%s (%s:%d)", e.getMessage(), fileName, e.getLineNumber())
         .scope( fileName);
  }

  //
  //  SAX Locator methods
  //

  @Override
  public void setDocumentLocator( Locator locator) {

    this.locator = locator;
  }

  String at() {

    return " ( " + fileName() + ", line " + line + ", column " + column + ")";
  }

  /**
   * A URL is shown as a platform path, a Path through Paths, and anything else through
   * String.valueOf, so a null name prints as "null".
   */
  private String fileName() {

    if ( fileName instanceof URL)
      return URLFileSystem.getPlatformPathName( (URL) fileName);
    
    if ( fileName instanceof Path)
      return Paths.toString( (Path) fileName);

    return String.valueOf( fileName);
  }

  //
  //  Attribute declarations
  //

  private StringPool commentPool;
  private boolean schemaValidating;
  private boolean quiet;
  
  private SAXParser parser;

  private Map<String, String> comments;
  private Log log;
  private Locator locator;
  private Object fileName;

  private int line;
  private int column;

  private String name;
  private String comment;
  private StringBuilder commentBuilder;
}
