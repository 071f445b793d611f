/*
 * Holds a URI as path, query map and fragment, rebuilds the string form from them, and serves
 * query parameters as resolvable entities. Parsing splits at the first '#' and then at the first
 * '?', with HttpUtil parsing and writing the query text.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.Described;
import prirono.util.xml.XmlResolver;

public final class Uri implements XmlResolver {
  private String path = "/";
  private String fragment = "";
  private HashMap query;

  public Uri() {
    this.query = new HashMap(3);
  }
  
  public Uri(Uri uri) {
    this.path = uri.path;
    this.query = new HashMap(uri.query);
    this.fragment = uri.fragment;
  }
  
  public Uri(String uri) throws ContextException {
    parse(uri);
  }
  
  public Uri(String path, HashMap query) {
    this.path = path;
    // Keeps the caller's map reference itself, so later changes to that map show through this Uri.
    this.query = query;
    this.fragment = "";
  }
  
  protected void parse(String uri) throws ContextException {
    int offset = uri.indexOf('#');
    
    // The fragment is cut off first, so a '?' inside it never separates the query. Example:
    // "/a?x=1#top" gives fragment "top", path "/a" and the query parsed from "x=1".
    if (offset >= 0) {
      fragment = uri.substring(offset + 1);
      uri = uri.substring(0, offset);
    }

    offset = uri.indexOf('?');
    
    if (offset >= 0) {
      // A URI that starts with '?' keeps the default path "/".
      if (offset > 0) {
        this.path = uri.substring(0, offset);
      }
      
      this.query = HttpUtil.parseQuery(uri.substring(offset + 1));
    } else {
      // Without '?', the whole remainder becomes the path, so "" or "#x" yields an empty path.
      this.path = uri;
      this.query = new HashMap(0);
    }
  }
  
  public String getPath() {
    return path;
  }
  
  public String getQueryString() {
    final CharArrayBuilder sb = new CharArrayBuilder();
    HttpUtil.writeQuery(query, sb);
    return sb.toString();
  }
  
  public String getPathAndQuery() {
    // Omits the '?' when the query map is empty.
    return path + (query.size() == 0 ? "" : ("?" + getQueryString()));
  }
  
  public String getFullString() {
    return getPathAndQuery() + (fragment.length() == 0 ? "" : ("#" + fragment));
  }
  
  public String toString() {
    return getFullString();
  }
  
  public int hashCode() {
    return path.hashCode() + (getQueryString()).hashCode() + fragment.hashCode();
  }
  
  public boolean equals(Object object) {
    if (!(object instanceof Uri)) return false;
    final Uri u = (Uri) object;
    return path.equals(u.path) && fragment.equals(u.fragment) && query.equals(u.query);
  }

  public String resolveEntity(String key) {
    // Query parameters act as entities, and a missing key yields null.
    return (String) query.get(key);
  }

  public String resolveEntityOrDefault(String key, String defaultValue) {
    String t = (String) query.get(key);
    return t == null ? defaultValue : t;
  }

  public Described getNode(String uri) {
    return null;
  }

  public boolean isKnownEntity(String key) {
    return query.containsKey(key);
  }
  
}
