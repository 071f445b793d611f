/*
 * Reads single entries from a zip file that is first loaded whole into memory, and can parse an
 * entry as XML. Missing entries, I/O errors and parse errors are logged and reported as null
 * rather than thrown.
 */
package prirono;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import prirono.util.ContextException;
import prirono.util.FileIO;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class ZipFileLoader
{
	private final File file;
	
	public ZipFileLoader(File file)
	{
		this.file = file;		
	}
	
	public byte[] readEntry(String name)
	{
		ZipInputStream zipIn = null;
		try
		{
			final OctoBuffer op = new OctoBuffer();			
			// The whole file is read into memory, with a cap of 5 MiB (5,242,880 bytes) passed to
			// readFileInto.
			FileIO.readFileInto( op, file, 5 * 1024 * 1024 );
			zipIn = new ZipInputStream( op.cursor() );
			for ( ; ; )
			{
				ZipEntry zipEntry = zipIn.getNextEntry();
				if ( zipEntry == null )
				{
					Log.log( new StringBuilder().append( "Did not find file " ).append( name ).toString(), 10, "dynfile" );
					return null;
				}					
				// Returns the first entry whose name matches exactly; later entries with the same
				// name are never reached.
				if ( zipEntry.getName().equals( name ) )
					return FileIO.readBytes( zipIn, (int)zipEntry.getSize() );
			}
		}
		catch ( IOException e )
		{
			Log.log( e, new StringBuilder().append( "When loading file " ).append( name ).toString(), 138, "dynfile" );
		}
		finally
		{
			// Runs on every exit path, including the returns inside the loop.
			FileIO.closeStream( zipIn );
		}					
		return null;
	}
	
	public XmlNode parseXmlEntry(String name)
	{
		byte[] data = readEntry( name );
		if ( data == null )
			return null;
		try
		{
			return XmlParser.parseBytes( data );
		}
		catch ( ContextException e )
		{
			Log.log( e, new StringBuilder().append( "When parsing file " ).append( name ).toString(), 138, "dynfile" );
			return null;
		}
	}
}
