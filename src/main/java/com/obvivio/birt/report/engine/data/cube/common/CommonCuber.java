package com.obvivio.birt.report.engine.data.cube.common;

import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.obvivio.birt.report.engine.api.ICubeExtractionOption;

import java.util.Locale;
import java.util.Map;

import javax.olap.OLAPException;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.format.DateFormatter;
import org.eclipse.birt.core.format.IFormatter;
import org.eclipse.birt.core.format.NumberFormatter;
import org.eclipse.birt.core.format.StringFormatter;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.dataextraction.CommonDataExtractionOption;

/**
 * The base of cube data extractions: keeps the locale, the time zone and the option's column
 * format patterns, and formats the cursor's values.
 */
public class CommonCuber
{
	private ULocale locale;
	private TimeZone timeZone;
	private Map<?, ?> formatterMap;
	private IFormatter[] formatters;

	/**
	 * @param context report context
	 * @param options cube extraction options
	 */
	public void initialize( IReportContext context, ICubeExtractionOption options ) throws BirtException
	{
		CommonDataExtractionOption common = new CommonDataExtractionOption( options.getOptions( ) );
		Locale aLocale = common.getLocale( ) != null ? common.getLocale( ) : context.getLocale( );
		locale = ULocale.forLocale( aLocale != null ? aLocale : Locale.getDefault( ) );
		if ( common.getTimeZone( ) != null )
		{
			timeZone = TimeZone.getTimeZone( common.getTimeZone( ).getID( ) );
		}
		else
		{
			timeZone = context.getTimeZone( ) != null ? context.getTimeZone( ) : TimeZone.getDefault( );
		}
		formatterMap = options.getFormatter( );
	}

	/**
	 * Makes one formatter a column from its format pattern and data type.
	 */
	protected void createFormatters( String[] columnNames, int[] columnTypes )
	{
		formatters = new IFormatter[columnNames.length];
		for ( int i = 0; i < columnNames.length; i++ )
		{
			String pattern = formatterMap == null ? null : (String) formatterMap.get( columnNames[i] );
			switch ( columnTypes[i] )
			{
				case DataType.DATE_TYPE :
				case DataType.SQL_DATE_TYPE :
				case DataType.SQL_TIME_TYPE :
					formatters[i] = new DateFormatter( pattern, locale, timeZone );
					break;
				case DataType.INTEGER_TYPE :
				case DataType.DOUBLE_TYPE :
				case DataType.DECIMAL_TYPE :
					formatters[i] = new NumberFormatter( pattern, locale );
					break;
				case DataType.STRING_TYPE :
					formatters[i] = new StringFormatter( pattern, locale );
					break;
				default :
					formatters[i] = new IFormatter.DefaultFormatter( locale );
			}
		}
	}

	/**
	 * @return the formatted value of column i at the cursor's position, or null
	 */
	protected String getStringValue( ICubeCursor cursor, String[] columnNames, int i )
			throws BirtException, OLAPException
	{
		Object value = cursor.getObject( columnNames[i] );
		return value == null ? null : formatters[i].formatValue( value );
	}
}
