/*
 * Writes a cube extraction result to the option's output stream as a UTF-8 XML document: a data
 * element holding a columns header, then a rows block with one row of value elements per cursor
 * position. initialize must run first, since it stores the options, creates the writer and
 * attaches the column format patterns. output then resolves column types and formatters and writes
 * rows either once or by stepping EdgeCenter, with outputValues filling each row. The writer
 * buffers the whole document, which is written to the stream in one call.
 */
package com.obvivio.birt.report.engine.dataextraction.xml;

import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.data.cube.common.CommonCuber;
import com.obvivio.birt.report.engine.data.cube.common.EdgeCenter;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.script.IReportContext;

public class XMLCubeDataExtractor extends CommonCuber implements XMLDataConstants
{
	private ICubeExtractionOption option;
	private XMLDataWriter writer;
	private static ILogger logger = Logger.getLogger( "com.obvivio.birt.report.engine.dataextraction.xml/trace" ); //$NON-NLS-1$
	
	/**
	 * Initialize the data extraction options
	 * @param context report context
	 * @param options data extraction options 
	 */
	public void initialize( IReportContext context, ICubeExtractionOption options ) throws BirtException
	{
		option = options;
		writer = new XMLDataWriter( );

		XMLDataExtractionUtil.setupFormatters( context, options );
		// setupFormatters attaches the column format map to options first, so super.initialize
		// receives options that already carry it.
		super.initialize( context, option );
	}
	
	
	public void output( ICubeExtractionResultSet cube ) throws BirtException
	{
		OutputStream outputStream = option.getOutputStream( );
		writer.open( );

		writer.openTag( DATA );
		
		writeHeader(cube);
		
		int count = cube.getCubeMetaData( ).getColumnCount( );
		String[] columnNames = new String[count];
		
		for ( int i = 0; i < count; i++ )
		{
			columnNames[i] = cube.getCubeMetaData( ).getColumnName( i );
		}
		
		try
		{
			ICubeCursor cursor = cube.getCubeCursor( );
			int length = columnNames.length;
			
			if ( cursor != null && length > 0 )
			{				
				// Throws BirtException when a name has no type; the catch below turns that into
				// the generic failure.
				int columnTypes[] = getColumnTypes( columnNames, cube );
				String[] values = new String[length];
				
				createFormatters( columnNames, columnTypes );
				
				writer.print( ROWS );				
				// With neither a page nor an ordinate edge, the cursor is written as a single row;
				// otherwise EdgeCenter steps through the positions.
				if ( cursor.getPageEdge( ).isEmpty( ) && cursor.getOrdinateEdge( ).isEmpty( ) )
				{
					outputValues( cursor, columnNames, columnTypes, values );
				}
				else
				{
					EdgeCenter cubeCenter = new EdgeCenter( cursor );			
					int maxRows = cube.getMaxRows( );
					
					// A negative maxRows means no limit; for example, maxRows 2 stops after rows 0
					// and 1. Because the limit test comes first, next() is not called once the
					// limit is reached.
					for ( int rowIndex = 0; ( ( maxRows < 0 ) || ( rowIndex < maxRows ) )
					        && cubeCenter.next( ); rowIndex++ )
					{
						outputValues( cursor, columnNames, columnTypes, values );
					}
				}
				writer.print( ROWSC );
				
				writer.closeTag( DATA );

				String xmlData = writer.getXML( );
				outputStream.write( xmlData.getBytes( "UTF-8" ) );
				writer.close( );
			}			
		}
		catch ( Exception ex ) 
		{
			// Any failure, including the missing-column BirtException and stream I/O errors, is
			// logged and replaced by one generic BirtException, so the caller loses the original
			// message.
			logger.log( ex );
			throw new BirtException( "XML DataExtraction task failed" );
		}		
	}
	
	/**
	 * Writes one row element; values is a scratch array of length columnNames.length that is
	 * reused across rows, and each slot is overwritten before it is printed.
	 */
	private void outputValues( ICubeCursor cursor, String[] columnNames, int[] columnTypes, String[] values )
	throws BirtException, Exception
	{
		writer.print( ROW );
		for ( int i = 0; i < columnNames.length; i++ )
		{
			// blob and binary columns get no value
			if ( columnTypes[i] == DataType.BLOB_TYPE
			        || columnTypes[i] == DataType.BINARY_TYPE )
			{
				values[i] = null;
			}
			else
			{
				values[i] = getStringValue( cursor, columnNames, i );
			}
			
			writer.print( VALUE + writer.encodeAttr( values[i] ) + VALUEC );
		}
		writer.print( ROWC );
	}
	
	/**
	 * Emits the columns element with one column element per metadata column, carrying the name,
	 * display label, numeric type and type name as attributes; a null cube writes nothing.
	 */
	private void writeHeader(ICubeExtractionResultSet cube) throws BirtException
	{
		if (cube == null)
			return;

		writer.openTag( COLUMNS );
		IResultMetaData metadata = cube.getCubeMetaData( );
		assert (metadata!=null);
		for ( int i = 0; i < metadata.getColumnCount( ); i++ )
		{
			writer.openTag( COLUMN );
			writer.attribute( NAME, metadata.getColumnName( i ) );
			writer.attribute( DISPLAYNAME, metadata.getColumnLabel( i ) );
			writer.attribute( TYPE, metadata.getColumnType( i ) );
			writer.attribute( TYPENAME, metadata.getColumnTypeName( i ) );
			writer.closeTag( COLUMN );
		}
		
		writer.closeTag( COLUMNS );
	}
	
	/**
	 * Builds a name-to-type table from the metadata, so the result follows columnNames order, and
	 * a later metadata column with a duplicate name overwrites the earlier one. For example, names
	 * [REGION, SALES] yield their two types in that order, while an unknown name throws
	 * BirtException.
	 */
	private int[] getColumnTypes(String[] columnNames, ICubeExtractionResultSet cube) throws BirtException
	{
		Map<String, Integer> typesMap = new HashMap<>();
		
		int count = cube.getCubeMetaData( ).getColumnCount( );		
		for ( int i = 0; i < count; i++ )
		{
			String colName = cube.getCubeMetaData( ).getColumnName( i );
			int colType = cube.getCubeMetaData( ).getColumnType( i );
			typesMap.put(colName, colType);
		}
		
		int[] types = new int[columnNames.length];
		for ( int i = 0; i < columnNames.length; i++ )
		{
			Integer colType = typesMap.get(columnNames[i]);
			if ( colType == null )
			{
				throw new BirtException( "The specified column "
				        + "\"" + columnNames[i] + "\" does not exist in the result set!" );
			}
			types[i] = colType;
		}
		
		return types;
	}
}
