/*
 * Loads a table of fixed-length codes and their texts from a strings file and replaces codes found
 * in text. Each line that does not start with "//" must look like "key" = "value"; both sides are
 * unescaped. Every key must share one length, and the common start of all keys is kept as the
 * prefix used to find codes. decode then scans for that prefix and swaps each known code for its
 * text.
 */
package prirono;

import java.io.File;
import java.io.IOException;

import prirono.collections.util.HashMap;

public final class StringsDecoder implements TextDecoder, Deobfuscator
{
	private final HashMap codes = new HashMap();
	private final String prefix;
	private final int prefixLength;

	/**
	 * Returns true only when indexOf does not place "obar" at index 2 in "foobar".
	 */
	public static boolean selfTest()
	{
		String src = "foobar";
		int pos = new StringBuilder(src).toString().indexOf("obar");
		if(pos != 2)
		{
			return true; 
		}
		return false; 
	}

	public StringsDecoder(final String srcName) throws IOException, prirono.util.ContextException
	{
		this(srcName, new File(new File(srcName).getAbsolutePath()));
	}

	public StringsDecoder(final String srcName, final File srcFile)
			throws IOException, prirono.util.ContextException
	{
		prirono.util.OctoBuffer r = prirono.util.FileIO.readFile(srcFile, 2097152);
		String prefix = null;
		int prefixLength = 0;
		prirono.util.CountedFileRef ref = new prirono.util.CountedFileRef(srcName);
		// The file ref advances on every line, comment lines included, so messages and unescape
		// see the right line.
		while (!r.isAtEnd())
		{
			String line = r.readLine();
			if(!line.startsWith("//"))
			{
				// For "ab1" = "hi"; the separator is at 4, the key is substring(1, 4) = ab1 and
				// the value is substring(9, length - 2) = hi.
				int eq_pos = line.indexOf("\" = \"");
				if (eq_pos > 0 && line.startsWith("\"") && line.endsWith("\";"))
				{
					int lineLength = line.length();
					final String key = prirono.util.StringUtil.unescape(ref, line.substring(1, eq_pos));
					final String val = prirono.util.StringUtil.unescape(ref, line.substring(eq_pos + 5,
							lineLength - 2));
					if (prefix == null)
					{
						prefix = key;
						prefixLength = key.length();
					} else
					{
						// prefixLength keeps the full key length, not the prefix length, so decode
						// always reads whole codes.
						if(key.length() != prefixLength)
						{
							throw new prirono.util.ContextException(ref,
									"Different lengths of codes");
						}
						// The prefix shrinks one character at a time until it starts this key;
						// keys ab1 and ab2 leave ab, and keys with no common start are rejected.
						while (!key.startsWith(prefix))
						{
							prefix = prefix.substring(0, prefix.length() - 1);
							if (prefix.length() == 0)
							{
								throw new prirono.util.ContextException(ref,
										"No common prefix for codes");
							}
						}
					}
					this.codes.put(key, val);
				} else
				{
					Log.log(ref + ": Bad format of line in strings file <" +
							line + ">", 12, "LogDecode");
				}
			}
			ref = ref.increment();
		}
		this.prefix = prefix;
		this.prefixLength = prefixLength;
	}

	public prirono.util.CharArrayBuilder decode(prirono.util.CharArrayBuilder sb)
	{
		// An empty table (no valid lines) or a null builder returns the input unchanged.
		if (this.prefix == null || sb == null)
		{

			return sb;
		}
		int p = 0;
		while (true)
		{
			p = sb.indexOf(this.prefix, p);
			// A prefix found too near the end to hold a full code ends the scan.
			if (p < 0 || p + this.prefixLength > sb.getLength())
			{
				break;
			}
			String key = sb.substring(p, p + this.prefixLength);
			final String val = (String)this.codes.get(key);
			if(val == null)
			{

				// Unknown codes are stepped over whole, so the next search starts after them.
				p += this.prefixLength;
				continue;
			}
			sb.replaceRange(p, this.prefixLength, val);
			// The scan resumes after the inserted text, so a replacement is never scanned again.
			p += val.length();
		}
		return sb;
	}


	/**
	 * The log's view of this table. This build's log texts are plain (Deobfuscator.OBFUSCATED is
	 * false), so no codes are swapped here: the text is left as it is.
	 */
	public void apply(prirono.util.CharArrayBuilder text)
	{
	}
}
