package prirono.util;

/**
 * The kinds of HTML elements the XML parser and formatter need to know: block elements,
 * inline elements, and void elements that never have content.
 */
public final class HtmlTags {

    private static final String[] BLOCK = {
        "address", "article", "aside", "blockquote", "body", "center", "dd", "div", "dl", "dt",
        "fieldset", "figcaption", "figure", "footer", "form", "frameset", "h1", "h2", "h3", "h4",
        "h5", "h6", "head", "header", "hr", "html", "li", "main", "nav", "noscript", "ol", "p",
        "pre", "section", "table", "tbody", "td", "tfoot", "th", "thead", "title", "tr", "ul"
    };

    private static final String[] INLINE = {
        "a", "abbr", "acronym", "b", "bdo", "big", "br", "button", "cite", "code", "dfn", "em",
        "font", "i", "img", "input", "kbd", "label", "map", "object", "q", "s", "samp", "script",
        "select", "small", "span", "strike", "strong", "sub", "sup", "textarea", "tt", "u", "var"
    };

    private static final String[] VOID = {
        "area", "base", "basefont", "br", "col", "embed", "frame", "hr", "img", "input",
        "isindex", "keygen", "link", "meta", "param", "source", "track", "wbr"
    };

    private HtmlTags() {
    }

    /** Whether the lower-case name is an HTML block element. */
    public static boolean isBlock(String name) {
        return contains(BLOCK, name);
    }

    /** Whether the lower-case name is an HTML inline element. */
    public static boolean isInline(String name) {
        return contains(INLINE, name);
    }

    /** Whether the name, in any case, is an HTML void element, written as an empty tag. */
    public static boolean isEmptyElement(String name) {
        return contains(VOID, name.toLowerCase());
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }
}
