package prirono.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.HttpHeader;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.ParallelArrayMap;
import prirono.util.CharArrayBuilder;
import prirono.util.CharSource;
import prirono.util.CharsetDecoder;
import prirono.util.ContextException;
import prirono.util.CountedFileRef;
import prirono.util.Described;
import prirono.util.FileIO;
import prirono.util.FileRef;
import prirono.util.FileUtil;
import prirono.util.HtmlTags;
import prirono.util.LineTrackingReader;
import prirono.util.OctoBuffer;
import prirono.util.ParseException;
import prirono.util.Probe;
import prirono.util.StringCharReader;
import prirono.util.StringUtil;

/** XML file parser. It is not validating and tolerates some HTML
  * constructs such as unquoted attribute values.
  * <p>It supports entity references, character references, CDATA sections,
  * comments, processing instructions, a DOCTYPE with internal ENTITY
  * declarations, and the "?include" processing instruction, which includes
  * other files relative to the directory of a file-based document.
  * <p>A '#' outside of markup starts a comment that runs to the end of the
  * line when whitespace is skipped inside tags. */
public final class XmlParser extends LineTrackingReader {
    /** If set, HTML tag names decide the hasLocation flag of element content. */
    private boolean namespaceAware;
    /** Allow attributes without values and mismatched close tags. */
    private boolean lenientAttributes;
    /** Keep the text of comments as "!--" nodes. */
    private boolean commentsEnabled;

    private static final CountedFileRef requestBodySource = new CountedFileRef("request body");
    private static final CountedFileRef responseBodySource = new CountedFileRef("response body");
    public static final CountedFileRef unspecifiedSource = new CountedFileRef("Unspecified XML stream");


    /** Parse an XML source and return its root element.
      * @param location Source location used in error messages. */
    public static XmlNode parse(FileRef location, CharSource source) throws ContextException
    { return new XmlParser(location, source).parseRoot(); }

    /** Parse a string that has an unspecified source. */
    public static XmlNode parseString(String text) throws ContextException
    { return parse(unspecifiedSource, new StringCharReader(text)); }

    /** Parse a string that comes from the given source. */
    public static XmlNode parseStringWithSource(FileRef source, String text)
      throws ContextException { return parse(source, new StringCharReader(text)); }

    /** Parse an XML byte source, detecting its character set. */
    public static XmlNode parseWithSource(FileRef source, Probe inputStream)
      throws ContextException { return parse(source, CharsetDecoder.createAutoDecoder(inputStream)); }

    /** Parse an XML byte source that has an unspecified source. */
    public static XmlNode parseStream(Probe stream) throws ContextException
    { return parseWithSource(unspecifiedSource, stream); }

    /** Parse an XML byte source, detecting its character set. */
    public static XmlNode parse(Probe stream) throws ContextException
    { return parseStream(stream); }

    /** Parse an XML source from a byte array. */
    public static XmlNode parse(byte[] bytes) throws ContextException
    { return parseBytes(bytes); }

    /** Parse an XML source from a byte array. */
    public static XmlNode parseBytes(byte[] bytes) throws ContextException
    { return parseStream(new OctoBuffer(bytes)); }

    /** Parse the body of an HTTP message. */
    public static XmlNode parseResource(HttpHeader resource) throws ContextException {
        return parse(resource.isRequest() ? requestBodySource: responseBodySource,
          resource.getParsedContent());
    }


    // ================================================================

    /** Initialize parser for reader. */
    private XmlParser(FileRef location, CharSource source) throws ContextException
    { super(location, source, true); setSource(this.location); }

    private void setSource(FileRef source) {
        this.location = source;
        File file = source.toFile();
        if (file != null) {
            baseDirectory = file.getParentFile();
            if (baseDirectory == null) baseDirectory = FileUtil.currentDir;
        }
    }

    private ParseState parseDocument() throws ContextException {
        ParseState result = new ParseState();
        ContentBuilder b = new ContentBuilder(this);
        initEntities();
        parseBody(result, b);
        result.children = b.takeNodes();
        return result;
    }

    /** Add the predefined XML entities to the entity table. */
    private void initEntities() {
        if (entities == null) entities = new HashMap(EntityTable.entityNameMap.size());
        entities.putAll(EntityTable.entityNameMap);
    }

    /** Parse the whole document, which must contain exactly one element. */
    private XmlNode parseRoot() throws ContextException {
        ParseState state = parseDocument();
        if (state.children.size() != 1) {
            Described where = this.location;
            if (state.children.size() > 0 && state.children.get(0) instanceof Described)
                where = (Described)state.children.get(0);
            throw new ContextException(where, "XML file has "+state.children.size()+" elements");
        }
        return (XmlNode)state.children.get(0);
    }

    /** XmlParser a fragment of a bigger document with shared entity definitions. */
    private XmlParser(XmlParser doc, CharSource source) throws ContextException {
        this(doc.location, source);
        this.entities = doc.entities;
        this.expansions = doc.expansions;
        this.expansionDepth = doc.expansionDepth + 1;
        // Each fragment is one entity expansion: an entity that refers to itself, or too many
        // expansions in one document, ends the parse.
        if (expansionDepth > MAX_EXPANSION_DEPTH || ++expansions[0] > MAX_EXPANSIONS)
            throw new ContextException(doc.location, "Too many entity expansions");
    }

    private void checkNotEof(FileRef location, String nodeName)
      throws ContextException {
        if (current == '\ufffe') // End of input
            throw new ContextException(location, nodeName+" does not termintate until EOF");
    }

    /** Verify that the next character decoded is as expected.
      * @expectedAfter The operation that is responsible for knowing this
      *   character. */
    private void expect(String expectedAfter, char c) throws ContextException {
        if (advance() != c) throw new ContextException(this,
            "Expected '"+c+"' after "+expectedAfter);
    }

    /** Read an XML comment.
      * @preconditions "&lt;!" has just been read.
      * @postconditions Skips past the matching --&gt;.
      * @return The comment text if comments are kept, else null. */
    private String parseComment(FileRef location) throws ContextException {
        expect("<!", '-');
        expect("<!-", '-');
        CharArrayBuilder b = commentsEnabled? new CharArrayBuilder(): null;
        for (;;) { // Scan until -->
            char ch = advance();
            if (ch == '-' && current == '-') break;
            if (b != null) b.appendChar2(ch);
            checkNotEof(location, "XML comment");
        }
        advance(); // --
        expect("<!--...--", '>'); // Pass over >
        return (b != null)? b.toString(): null;
    }

    /** Skip whitespace and XML comments.
      * @param skipComments If true and a &lt;!-- comment is found, skip past
      *   the matching --&gt; */
    private void skipWhitespace(boolean skipComments) throws ContextException {
        for (;;) {
            switch (current) {
                case ' ': case '\n': case '\t': case '\r':
                    advance(); break;

                case '<':
                    if (!skipComments) return;
                    advance(); // <
                    expect("<...<", '!'); // <!
                    parseComment(location);
                    break;

                case '#': /* Non-XMLspec deviation */
                    do { advance(); } // Skip to end of line.
                    while (current != '\n' && current != '\ufffe');
                    break;

                default:
                    return;
            }
        }
    }

    /** True if the char may start an XML name. */
    private static boolean isNameStart(char ch) {
        return Character.isLetter(ch) || ch == '_' || ch == ':';
    }

    /** True if the char may appear in an XML name after the first char:
      * letters, marks, decimal digits, letter numbers, '-', '_', ':' and '.'. */
    private static boolean isNameChar(char ch) {
        switch (Character.getType(ch)) {
            case Character.UPPERCASE_LETTER:
            case Character.LOWERCASE_LETTER:
            case Character.TITLECASE_LETTER:
            case Character.MODIFIER_LETTER:
            case Character.OTHER_LETTER:
            case Character.NON_SPACING_MARK:
            case Character.ENCLOSING_MARK:
            case Character.COMBINING_SPACING_MARK:
            case Character.DECIMAL_DIGIT_NUMBER:
            case Character.LETTER_NUMBER:
                return true;

            case Character.DASH_PUNCTUATION:
                return ch == '-';

            case Character.CONNECTOR_PUNCTUATION:
                return ch == '_';

            case Character.OTHER_PUNCTUATION:
                return ch == ':' || ch == '.';

            default:
                return false;
        }
    }

    /** Read an XML name and skip the whitespace after it. */
    private String readName() throws ContextException {
        char c = advance();
        if (!isNameStart(c)) throw new ContextException(this,
            "An XML name was expected here");
        CharArrayBuilder sb = new CharArrayBuilder();
        sb.appendChar2(c);
        while (isNameChar(current)) {
            sb.appendChar2(advance());
        }
        skipWhitespace(true);
        return sb.toString().intern();
    }


    /** Read sequence of digits that define the code point value.
      * @preconditions An initial ampersand has been read.
      * @postconditions The final semicolon has been read. */
    private int readCharRef() throws ContextException {
        advance(); // # (Tested by caller).
        int code = 0;
        if (Character.isDigit(current))
            do {
                code = code*10 + Character.digit(advance(), 10);
            } while (Character.isDigit(current));
        else {
            expect("&#", 'x');
            for (;;) {
                int v = Character.digit(current, 16);
                if (v == -1) break;
                code = code*16 + v;
                advance();
            }
        }
        expect("&#xxx", ';');
        return code;
    }

    /** Read an entity reference. */
    private Object readEntityRef() throws ContextException {
        // & has already been read by the caller.
        String name = readName();
        expect("&"+name, ';');
        Object value = entities.get(name);
        if (value == null) throw new ContextException(location,
            "Unknown entity reference &"+name+";");
        return value;
    }

    /** Replace tab, carriage return and line feed by a space, as done for
      * attribute values. */
    private static char normalizeChar(char ch) { return (ch != '\r'
      && ch != '\n' && ch != '\t')? ch: ' '; }

    /** Read text up to one of the stop chars or the end of input, including
      * character and entity references.
      * @param mode 10 for literals without references, 11 for attribute
      *   strings, 12 for entity values, where only character references
      *   are expanded.
      * @param stopChars We return before the first char that appears in
      *   this list; null reads up to the end of input. */
    private void readText(int mode, String stopChars, CharArrayBuilder b)
      throws ContextException {
        for (;;) {
            char ch;
            if (stopChars != null && stopChars.indexOf(current) != -1) break;
            if (current == '\ufffe') return;
            ch = advance();
            if (ch == '&' && mode != 10) {
                if (current == '#') {
                    b.appendCodePoint2(readCharRef());
                    continue;
                }
                if (mode == 12) {
                    b.appendChar2('&');
                    continue;
                }
                if (mode != 11)
                    Assert.check(false, "prirono.util.xml.XmlParser.java(XmlParser.java:406)");
                Object recoverEntity = readEntityRef();
                if (recoverEntity instanceof Character) {
                    b.appendChar2(normalizeChar(((Character)recoverEntity).charValue()));
                    continue;
                }
                if (recoverEntity instanceof String) {
                    // Expand it inline.
                    XmlParser reader = new XmlParser(this,
                      new StringCharReader(((String)recoverEntity)));
                    reader.readText(mode, null, b);
                    continue;
                }
                throw new ContextException(location, "External entities not allowed in attributes");
            }
            if (mode == 11) {
                if (ch == '<') throw new ContextException(this,
                  "< must be escaped as &lt; in attribute strings");
                b.appendChar2(normalizeChar(ch));
            } else b.appendChar2(ch);
        }
    }

    /** True if the string is non-empty and has only letters, digits and
      * the chars ".:+-_~". */
    final static boolean isValidToken(String name) {
        if (name.length() == 0) return false;
        for (int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if (Character.isLetterOrDigit(ch) ||
              ".:+-_~".indexOf(ch) >= 0) continue;
            return false;
        }
        return true;
    }

    /** Read a quoted or unquoted string. A quoted string must have its
      * closing quote before the end of input.
      * @postcondition trailing whitespace after the string has been skipped. */
    private String readQuotedValue(int mode) throws ContextException {
        String delims;
        skipWhitespace(true);
        FileRef location = this.location; // Prior to read
        switch (current) {
            case '"': delims = "\""; advance(); break;
            case '\'': delims = "'"; advance(); break;
            case '>': advance(); throw new ContextException(this,
                "String expected");
            default: delims = " \"'=\t\r\n<>";
        }
        CharArrayBuilder sb = new CharArrayBuilder();
        readText(mode, delims, sb);
        if (delims != " \"'=\t\r\n<>") {
            checkNotEof(location, delims+"-delimited string");
            advance();
        }
        skipWhitespace(true);
        return sb.toString();
    }

    /** Read a sequence of name=value pairs until no name start character
      * can be found.
      * @param attributes Map of String to String that receives the
      *   attributes of the current tag. */
    private void readAttributes(HashMap attributes) throws ContextException {
        String v;
        while (isNameStart(current)) {
            String attr = readName().intern();
            if (lenientAttributes && current != '=') {
                v = "";
            } else {
                expect(attr, '=');
                v = readQuotedValue(11);
            }

            if (attributes.containsKey(attr)) {
                throw new ContextException(location,
                    "\n"+attr+" attribute multiply defined");
            }
            attributes.put(attr, v);
        }
    }

    /** Read the (PUBLIC "publicId" | SYSTEM) "systemId" part of a DOCTYPE
      * declaration or an external entity definition, including the keyword. */
    private DoctypeDecl readExternalId() throws ContextException {
        DoctypeDecl result = new DoctypeDecl();
        result.source = location;
        String keyword = readName();
        if (keyword.equals("PUBLIC")) {
            result.publicId = readQuotedValue(10);
        } else if (!keyword.equals("SYSTEM")) {
            throw new ContextException(result.source, "at "+keyword+
                ": SYSTEM or PUBLIC expected");
        }
        result.systemId = readQuotedValue(10);
        return result;
    }

    /** Read ENTITY declarations and comments of a DTD fragment. */
    private void readDtdFragment(FileRef location, boolean allowEof) throws ContextException {
        while (true) {
            skipWhitespace(false); // Comments are handled below.
            if (!allowEof) checkNotEof(location, "Internal DTD fragment");
            if (current != '<') return;
            FileRef declLocation = this.location;
            advance();
            expect("<", '!');
            if (current == '-') {
                parseComment(declLocation);
                continue;
            }
            String keyword = readName();
            if (!keyword.equals("ENTITY")) {
                throw new ContextException(declLocation, "<!"+keyword+"...> is not supported.");
            }
            String entityName = readName();
            switch (current) {
                case '\'':
                case '"': {
                    entities.put(entityName, readQuotedValue(12));
                    break;
                }
                default: {
                    entities.put(entityName, readExternalId());
                    break;
                }
            }
            expect("<!ENTITY...", '>');
        }
    }

    /** Read content until an element close tag or the end of input is seen.
      * @param info If this XmlParser reads the whole document, this receives
      *   the document information (attributes and DTD). If it is null, we
      *   are reading the content of an element and &lt;!NAME tags are
      *   rejected.
      * @param child The children read are appended to this accumulator.
      * @return name of end tag which was read, "" for "&lt;/&gt;", or null
      *   at the end of input.
      * @throws ContextException on protocol error.
      * @throws ParseException on file access error. */
    private String parseContent(ParseState info, ContentBuilder child)
      throws ContextException {
        while (true) {
            char ch;
            switch (current) {
                case ' ': case '\n': case '\t': case '\r':
                    child.addWhitespace(advance());
                    continue;

                case '&': { // Character or entity reference
                    advance(); // &
                    if (current == '#') {
                        child.beginText(this.location).appendCodePoint2(readCharRef());
                        continue;
                    }
                    Object entity = readEntityRef();
                    if (entity instanceof Character) {
                        child.beginText(this.location).appendChar2(((Character)entity).charValue());
                        continue;
                    }
                    if (entity instanceof String) {
                        // Parse the replacement text as content.
                        XmlParser reader = new XmlParser(this,
                          new StringCharReader((String)entity));
                        reader.parseBody(null, child);
                        continue;
                    }
                    // External entities are declared but not resolved.
                    throw new ContextException(location,
                      "External entity reference &"+"...; is not supported");
                }

                case '<': { // Comment, CDATA, processing instruction, element
                    advance();
                    FileRef location2 = location;
                    switch (current) {
                        default: { // Element
                            String name = readName();
                            ContentBuilder sub = new ContentBuilder(this);
                            // Inherit the flag from the parent; some HTML tags set it.
                            sub.hasLocation = (child.hasLocation);
                            if (namespaceAware && !child.hasLocation) {
                                String name2 = StringUtil.lowerCase(name).intern();
                                if (HtmlTags.isBlock(name2)) sub.hasLocation = true;
                                else if (HtmlTags.isInline(name2)) {
                                    sub.hasLocation = true;
                                    child.hasLocation = true;
                                }
                            }

                            HashMap attrs = new HashMap(8);
                            readAttributes(attrs);

                            // Examine next, >, or />
                            if (current == '/') {
                                advance();
                                expect("<"+name+".../", '>');
                            } else {
                                expect("<"+name+"...", '>');
                                String closeName = parseContent(null, sub);
                                if (closeName != name && closeName != "") {
                                    if (lenientAttributes) {
                                        child.addNode(new XmlNode(
                                          "-"+name, attrs, null, location2));
                                        child.addContent(sub);
                                        if (pendingCloseName == null) pendingCloseName = name;
                                        // Let the enclosing elements handle the close tag.
                                        return closeName;
                                    }
                                    if (closeName == null) throw new ContextException(location,
                                      "EOF with missing </"+name+">");
                                    throw new ContextException(location,
                                      "Expected </"+name+">, not </"+closeName+">");
                                }
                                expect("</"+closeName, '>');
                            }
                            child.addNode(new XmlNode(name, attrs,
                                sub.takeNodes(), location2));
                            continue;
                        }
                        case '?': { // Processing instruction
                            advance();
                            String name = readName();
                            if (name.equals("xml")) {
                                HashMap attrs;
                                if (info != null) attrs = info.attributes;
                                else attrs = new HashMap(8);
                                readAttributes(attrs);
                                expect("<?xml...", '?');

                                // Re-interpret the input stream now that
                                // we know the character set.
                                if (input.isRaw()) {
                                    Object encoding = attrs.get("encoding");
                                    if (encoding instanceof String)
                                        try {
                                        CharSource msg = input.setEncoding((
                                            String)encoding);
                                        if (msg != null) input = msg;
                                    } catch (UnsupportedEncodingException ex) {
                                        // Keep the current decoder.
                                    }
                                }
                                expect("<?xml...?", '>');
                                continue;
                            }

                            CharArrayBuilder sb = new CharArrayBuilder();
                            for (;;) {
                                ch = advance();
                                if (ch == '?' && current == '>') break;
                                checkNotEof(location2, "Processing instruction");
                                sb.appendChar2(ch);
                            }
                            advance(); // >
                            String cont = sb.trim().toString();

                            if (name.equals("include")) {
                                includeFile(cont, child);
                                continue;
                            }
                            HashMap attrs = new HashMap(1);
                            attrs.put("data", sb.toString());
                            child.addNode(new XmlNode("?"+name, attrs, null,
                                location2));
                            continue;
                        }
                        case '/': { // Element end
                            advance();
                            String name = current != '>'? readName(): "";
                            pendingCloseName = null;
                            return name;
                        }
                        case '!': { // CDATA section, comment or declaration
                            advance();
                            switch (current) {
                                case '[': {
                                    advance();
                                    String name2 = readName();
                                    if (name2.equals("CDATA")) {
                                        expect("<![CDATA", '[');
                                        FileRef cd = location;
                                        CharArrayBuilder cdata = new CharArrayBuilder();
                                        for (;;) {
                                            ch = advance();
                                            if (ch == ']' && current == ']') {
                                                advance();
                                                while (ch == current) { // Extra ']' chars are content.
                                                    cdata.appendChar2(advance());
                                                }
                                                if (current == '>') break;
                                                cdata.appendChar2(ch);
                                            }
                                            cdata.appendChar2(ch);
                                            checkNotEof(location2, "CDATA");
                                        }
                                        advance(); // >
                                        child.addNode(new TextNode(cd,
                                            cdata.toString()));
                                    } else
                                        throw new ContextException(location2,
                                          "<!["+name2+"[...]]> sections are not supported");
                                    continue;
                                }

                                case '-': { // comment
                                    String comment = parseComment(location2);
                                    if (comment != null) {
                                        ParallelArrayMap attrs = new ParallelArrayMap(1);
                                        attrs.put("text", comment);
                                        child.addNode(new XmlNode("!--",
                                            attrs, location2));
                                    }
                                    continue;
                                }
                            }

                            // <!NAME ...>
                                String name = readName();
                                if (info == null) {
                                    throw new ContextException(location2,
                                      "<!"+name+"...> not allowed inside element");
                                }
                                if (name.equals("DOCTYPE")) {
                                    // <!DOCTYPE name (PUBLIC "...")? [...]? >
                                    info.doctypeName = readName();
                                    if (current != '[') {
                                        info.doctype = readExternalId();
                                    }
                                    if (current == '[') {
                                        advance(); // [
                                        readDtdFragment(this.location, false);
                                        expect("internal DTD fragment", ']');
                                    }
                                    expect("<!DOCTYPE...", '>');
                                    continue;
                                }
                                throw new ContextException(this.location,
                                  "<!"+name+"...> cannot be parsed");
                        }
                    }
                }

                case '\ufffe': { // End of input
                    pendingCloseName = null;
                    return null;
                }

                default: {
                    CharArrayBuilder sb = child.beginText(this.location);
                    do {
                        sb.appendChar2(advance());
                    } while (current != '<' && current != '&' && current != '\ufffe');
                    continue;
                }
            }
        }
    }

    private void parseBody(ParseState info, ContentBuilder child)
      throws ContextException {
        String name = parseContent(info, child);
        if (name != null) {
            if (pendingCloseName != null) throw new ContextException(this.location,
              "Expected </"+pendingCloseName+">, not </"+name+">");
            throw new ContextException(this.location,
              "Expected EOF, not </"+name+">");
        }
    }

    /** Parse a file relative to the directory of this document and append
      * its nodes to result. */
    private void includeFile(String fileName, ContentBuilder result)
      throws ContextException {
        if (baseDirectory == null) throw new ContextException(location,
          "Included files are not supported in non-file-based XML");
        fileName = fileName.trim();
        try {
            File target = new File(baseDirectory, fileName);
            OctoBuffer cont = FileIO.readFile(target, 10 << 20);
            XmlParser loader = new XmlParser(this, CharsetDecoder.createAutoDecoder(cont));
            loader.setSource(new CountedFileRef(target));
            ContentBuilder l2 = new ContentBuilder(this);
            loader.parseBody(null, l2);
            IIterator iter = l2.takeNodes().nodeIterator();
            while (iter.hasNext()) result.addNode((XmlNode)iter.next());
        } catch (IOException ex) {
            throw new ParseException(location, ex);
        }
    }

    /** Name of the first element left open by a mismatched close tag in
      * lenient mode; reported if the close tag is not matched later. */
    private String pendingCloseName;
    /** For file-based documents, the directory of the file, in which
      * include names are interpreted. */
    private File baseDirectory;
    /** Entity definitions: name to Character, String or DoctypeDecl. */
    private HashMap entities;
    /** Entity expansions so far in the document, shared with its fragments. */
    private int[] expansions = new int[1];
    /** How many entity expansions this fragment is nested in. */
    private int expansionDepth;
    private static final int MAX_EXPANSIONS = 64000;
    private static final int MAX_EXPANSION_DEPTH = 64;

}
// prirono/util/xml/XmlParser.java endmodule
