/*
 * Writes a tabular extraction result to the option's output stream as a UTF-8 XML document: a data
 * element with a locale attribute, a columns header, then rows of value elements read from one
 * result iterator. initialize must run before output, since it creates the writer and stores the
 * options and report context that output, getLocale and the flex-table check rely on. Column types
 * from getColumnTypes feed the inherited formatters used for each cell, and release drops only the
 * options reference.
 */
package com.obvivio.birt.report.engine.dataextraction.xml;

import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.chart.log.ILogger;
import org.eclipse.birt.chart.log.Logger;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IDataExtractionOption;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.dataextraction.CommonDataExtractionOption;
import org.eclipse.birt.report.engine.dataextraction.ICommonDataExtractionOption;
import org.eclipse.birt.report.engine.dataextraction.impl.CommonDataExtractionImpl;

public class XMLDataExtractor extends CommonDataExtractionImpl implements XMLDataConstants  
{
	private IDataExtractionOption option;
	private XMLDataWriter writer;
	/**
	 * Kept for getLocale's fallback and for the flex-table lookup that is done for each non-null
	 * cell.
	 */
	private IReportContext context;
	private static ILogger logger = Logger.getLogger( "com.obvivio.birt.report.engine.dataextraction.xml/trace" ); //$NON-NLS-1$
	
	/**
	 * Initialize the data extraction options
	 * @param context report context
	 * @param options data extraction options 
	 */
	public void initialize( IReportContext context, IDataExtractionOption options ) throws BirtException
	{
		option = options;
		this.context = context;
		writer = new XMLDataWriter( );

		XMLDataExtractionUtil.setupFormatters( context, options );
		super.initialize( context, options );
	}
	
	
	public void output( IExtractionResults results ) throws BirtException
	{
		try
		{
			OutputStream outputStream = option.getOutputStream( );
			writer.open( );
	
			writer.openTag( DATA );
			writer.attribute( LOCALE, getLocale( ).toString( ) );
			String[] columnNames = null;
			
			if ( results != null )
			{
				writer.openTag( COLUMNS );
				IResultMetaData metadata = results.getResultMetaData( );
				assert (metadata!=null);
				columnNames = new String[metadata.getColumnCount( )]; 
				
				for ( int i = 0; i < metadata.getColumnCount( ); i++ )
				{
					writer.openTag( COLUMN );
					writer.attribute( NAME, metadata.getColumnName( i ) );
					writer.attribute( DISPLAYNAME, metadata.getColumnLabel( i ) );
					writer.attribute( TYPE, metadata.getColumnType( i ) );
					writer.attribute( TYPENAME, metadata.getColumnTypeName( i ) );
					writer.closeTag( COLUMN );
					columnNames[i] = results.getResultMetaData( ).getColumnName( i ); 
				}
					
				writer.closeTag( COLUMNS );
			}
	
			IDataIterator iData = null;
			if ( results != null )
			{
				writer.print( ROWS );
				IResultMetaData metadata = results.getResultMetaData( );
				// nextResultIterator is called once, so only that one result set is written.
				iData = results.nextResultIterator( );

				// A BirtException for an unknown column is not caught below and reaches the caller
				// unchanged.
				int columnTypes[] = getColumnTypes( columnNames, results );
				createFormatters( columnNames, columnTypes );
					
				while ( iData.next( ) )
				{
					writer.print( ROW );
					for ( int i = 0; i < metadata.getColumnCount( ); i++ )
					{
						// Null cells are written as an empty value element.
						String value = "";
						
						if ( iData.getValue( i ) != null ) 
						{
							value = getStringValue( iData, columnNames, i );
							// date-typed columns also carry the absolute time
							if( XMLDataExtractionUtil.generateAbsoluteDateValue( context, option ) 
									&& (metadata.getColumnType(i)==DataType.DATE_TYPE
									|| metadata.getColumnType(i)==DataType.SQL_DATE_TYPE
									|| metadata.getColumnType(i)==DataType.SQL_TIME_TYPE))
							{
								// This applies only when generateAbsoluteDateValue finds the
								// FlexComponentType variable set to the quoted Flex Table value.
								// The raw Date is read by column name and its millisecond time is
								// appended after the separator; for example, text X and time 1000
								// give X|^^|1000.
								Date date = (Date)iData.getValue(columnNames[i]);
								value += "|^^|" + date.getTime();
							}
						}
						
						writer.print( VALUE + writer.encodeAttr( value ) + VALUEC );
					}
					writer.print( ROWC );
				}
				writer.print( ROWSC );
			}
		
			writer.closeTag( DATA );

			// The writer buffers the whole document, which is written to the stream in one call;
			// only IOException is wrapped below.
			String xmlData = writer.getXML( );
			outputStream.write( xmlData.getBytes( "UTF-8" ) );
			writer.close( );
		}
		catch (IOException e) 
		{
			logger.log( e );
			throw new BirtException( "XML DataExtraction task failed" );			
		}
	}
	
	/**
	 * Clears only the options reference; the writer and the context stay set.
	 */
	public void release( )
	{
		option = null;
	}
	
	/**
	 * Same lookup as the cube extractor's: types follow columnNames order, a duplicate metadata
	 * name keeps the later type, and a missing name throws BirtException.
	 */
	private int[] getColumnTypes(String[] columnNames, IExtractionResults results) throws BirtException
	{
		Map<String, Integer> typesMap = new HashMap<>();
		
		int count = results.getResultMetaData( ).getColumnCount( );
		for ( int i = 0; i < count; i++ )
		{
			String colName = results.getResultMetaData( ).getColumnName( i );
			int colType = results.getResultMetaData( ).getColumnType( i );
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
	
	/**
	 * Picks the locale from the extraction options, then from the report context, then from the
	 * JVM default. Options that are not an ICommonDataExtractionOption are wrapped in a
	 * CommonDataExtractionOption built from their option map, so the locale is read the same way
	 * in both cases.
	 */
	private ULocale getLocale( )
	{
		ULocale locale = null;
		ICommonDataExtractionOption option;
		
		if( this.option instanceof ICommonDataExtractionOption )
		{
			option = (ICommonDataExtractionOption)this.option;
		}
		else
		{
			option = new CommonDataExtractionOption( this.option.getOptions( ) );
		}

		Locale aLocale = null;
		if ( option.getLocale( ) != null )
		{
			aLocale = option.getLocale( );
		}
		else
		{
			aLocale = context.getLocale( );
		}
		
		if ( aLocale == null )
		{
			locale = ULocale.forLocale( Locale.getDefault( ) );
		}
		else
		{
			locale = ULocale.forLocale( aLocale );
		}
		
		return locale;
	}
}
