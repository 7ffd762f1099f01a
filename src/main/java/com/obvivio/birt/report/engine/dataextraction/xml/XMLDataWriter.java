package com.obvivio.birt.report.engine.dataextraction.xml;

import java.io.StringWriter;

import org.eclipse.birt.report.engine.emitter.XMLWriter;

/**
 * An XMLWriter that writes one UTF-8 document into memory.
 */
public class XMLDataWriter extends XMLWriter
{
	/**
	 * Starts a new document with its XML declaration.
	 */
	public void open( )
	{
		writer = new StringWriter( );
		encoding = "UTF-8"; //$NON-NLS-1$
		startWriter( );
	}

	/**
	 * @return all that was written since open
	 */
	public String getXML( )
	{
		flush( );
		return writer.toString( );
	}

	/**
	 * @return the value encoded for XML, or an empty string for null
	 */
	public String encodeAttr( String value )
	{
		return value == null ? "" : super.encodeAttr( value ); //$NON-NLS-1$
	}
}
