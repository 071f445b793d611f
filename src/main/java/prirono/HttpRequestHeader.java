/*
 * Adds the HTTP request start line (method, target and protocol) to the header fields that
 * HttpHeader holds. A header can be read from an input or a byte array, where readHeaderBlock
 * returns the first line and parseRequestLine splits it. It can also be built from parts or copied
 * from a template. Method strings are interned because isPost and isReadOnly compare them with ==.
 * writeStartLine writes the three parts separated by spaces and ended by CRLF.
 */
package prirono;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import prirono.util.AbstractInput;
import prirono.util.StreamAdapter;
import prirono.util.TextAppender;

public final class HttpRequestHeader extends HttpHeader {
   public void setProtocol(String proto) {
      if(proto == null) {
         Assert.require(false, "Do not set the protocol parameter to null!");
      }

      this.protocol = proto;
   }

   /**
    * The protocol text, such as HTTP/1.0, serves as the version.
    */
   @Override
   public String getVersion() {
      return this.protocol;
   }

   public void setFile(String other) {
      if(other == null) {
         Assert.require(false, "Do not set the file parameter to null!");
      }

      this.file = other;
   }

   public String getFile() {
      return this.file;
   }

   /**
    * Drops the query, since 63 is '?': "/a/b?x=1" gives "/a/b", and a target without '?' is
    * returned whole.
    */
   public String getPath() {
      int queryStart = this.file.indexOf(63);
      return queryStart == -1?this.file:this.file.substring(0, queryStart);
   }

   public void setMethod(String method) {
      if(method == null) {
         Assert.require(false, "Do not set the method parameter to null!");
      }

      // Interning is what lets isPost and isReadOnly compare references with ==.
      this.method = method.intern();
   }

   public String getMethod() {
      return this.method;
   }

   public boolean isPost() {
      return this.getMethod() == "POST"?true:false;
   }

   /**
    * True only for GET and HEAD.
    */
   public boolean isReadOnly() {
      return this.method != "GET" && this.method != "HEAD"?false:true;
   }

   @Override
   protected void writeStartLine(TextAppender out) {
      out.appendText(this.method).appendChar(' ').appendText(this.file).appendChar(' ').appendText(this.protocol).appendText("\r\n");
   }

   /**
    * The method is the text before the first space and the protocol the text after the last space;
    * everything between them becomes the target. For example, "GET /a b HTTP/1.1" gives method
    * GET, file "/a b" and protocol "HTTP/1.1". A line with no space, or with only one space such
    * as "GET /x", throws HttpException.
    */
   private void parseRequestLine(String aLine) throws HttpException {
      String line = aLine.trim();
      int methodEnd = line.indexOf(' ');
      if(methodEnd < 0) {
         throw new HttpException((new StringBuilder()).append("The first http line is not valid: odd method: \'").append(aLine).append("\'").toString());
      } else {
         this.method = line.substring(0, methodEnd).trim().intern();
         line = line.substring(methodEnd).trim();
         int protocolStart = line.lastIndexOf(' ');
         if(protocolStart < 0) {
            throw new HttpException((new StringBuilder()).append("The first http line is not valid: Missing protocol: \'").append(aLine).append("\'").toString());
         } else {
            this.file = line.substring(0, protocolStart).trim();
            this.protocol = line.substring(protocolStart).trim();
         }
      }
   }

   /**
    * I/O errors from reading propagate, and a malformed first line throws HttpException.
    */
   public HttpRequestHeader(AbstractInput aFrom) throws HttpException, IOException {
      this.method = "GET";
      this.file = "/";
      this.protocol = "HTTP/1.0";
      String requestLine = this.readHeaderBlock(aFrom);
      this.parseRequestLine(requestLine);
   }

   /**
    * IOException from reading the array is rethrown as HttpException carrying the original
    * message.
    */
   public HttpRequestHeader(byte[] aRequestHeader) throws HttpException {
      this.method = "GET";
      this.file = "/";
      this.protocol = "HTTP/1.0";
      ByteArrayInputStream stream = new ByteArrayInputStream(aRequestHeader);
      AbstractInput input = StreamAdapter.wrap(stream);

      try {
         String requestLine = this.readHeaderBlock(input);
         this.parseRequestLine(requestLine);
      } catch (IOException e) {
         throw new HttpException((new StringBuilder()).append("Not a correct HttpRequestHeader: ").append(e.getMessage()).toString());
      }
   }

   public HttpRequestHeader() {
      this.method = "GET";
      this.file = "/";
      this.protocol = "HTTP/1.0";
   }

   /**
    * Method and protocol are interned, so null for either throws NullPointerException; the target
    * is stored as given.
    */
   public HttpRequestHeader(String aMethod, String aFile, String aProtocol) {
      this.method = "GET";
      this.file = "/";
      this.protocol = "HTTP/1.0";
      this.method = aMethod.intern();
      this.file = aFile;
      this.protocol = aProtocol.intern();
   }

   /**
    * HttpHeader's copy constructor handles the header fields; only the three start-line fields are
    * copied here.
    */
   public HttpRequestHeader(HttpRequestHeader template) {
      super(template);
      this.method = "GET";
      this.file = "/";
      this.protocol = "HTTP/1.0";
      this.method = template.method;
      this.file = template.file;
      this.protocol = template.protocol;
   }

   /**
    * Sets User-Agent only when the header is absent.
    */
   public void ensureUserAgent() {
      if(!this.hasHeader(HeaderName.USER_AGENT)) {
         this.setHeader(HeaderName.USER_AGENT, "Streamkit-android-sdk/131001A@head");
      }

   }

   @Override
   public boolean isRequest() {
      return true;
   }

   private String method;
   private String file;
   private String protocol;
}
