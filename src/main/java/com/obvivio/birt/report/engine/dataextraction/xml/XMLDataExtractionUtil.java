package com.obvivio.birt.report.engine.dataextraction.xml;

import com.obvivio.birt.report.engine.api.ICubeExtractionOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IDataExtractionOption;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;

/**
 * Reads format and flex-table settings from the variables of the design element named by the
 * "__instanceid" user parameter.
 */
public class XMLDataExtractionUtil
{
	private final static String USER_PARAMETERS = "UserParameters"; //$NON-NLS-1$
	private final static String INSTANCE_ID = "__instanceid"; //$NON-NLS-1$
	private final static String FORMAT_PATTERN = "DataExtractionColumnFormatPattern"; //$NON-NLS-1$
	private final static String VARIABLES = "variables"; //$NON-NLS-1$
	private final static String FLEXCOMPONENTTYPE = "FlexComponentType"; //$NON-NLS-1$
	private final static String FLEXTABLE = "Flex Table"; //$NON-NLS-1$
	
	/**
	 * Sets up column formatters from the format pattern variable of the design
	 * element given by the instance id user parameter.
	 * 
	 * @param context the report context
	 * @param options data extraction options
	 */
	public static void setupFormatters( IReportContext context, IDataExtractionOption options )
	{
		@SuppressWarnings("unchecked")
		Map<String, String> userParameters = (Map<String, String>)options.getOption( USER_PARAMETERS );
				
		Map<String, String> formatterMap = setDataFormatter( userParameters, context );
		// The formatter is only set when patterns were found, so the options keep any formatter
		// they already have.
		if ( formatterMap != null && !formatterMap.isEmpty( ) )
		{
			options.setFormatter( formatterMap );
		}
	}

	/**
	 * Sets up column formatters from the format pattern variable of the design
	 * element given by the instance id user parameter.
	 * 
	 * @param context the report context
	 * @param options cube data extraction options
	 */
	public static void setupFormatters( IReportContext context, ICubeExtractionOption options )
	{
		@SuppressWarnings("unchecked")
		Map<String, String> userParameters = (Map<String, String>)options.getOption( USER_PARAMETERS );
		
		Map<String, String> formatterMap = setDataFormatter( userParameters, context );
		if ( formatterMap != null && !formatterMap.isEmpty( ) )
		{
			options.setFormatter( formatterMap );
		}
	}

	/**
	 * @param context the report context
	 * @param options data extraction options
	 * @return whether the design element is a flex table
	 */
	public static boolean generateAbsoluteDateValue( IReportContext context,IDataExtractionOption options )
	{
		DesignElementHandle handle;
		@SuppressWarnings("unchecked")
		Map<String, String> userParameters = (Map<String, String>)options.getOption( USER_PARAMETERS );
		
		handle = getDesignElementHandle( userParameters, context );
		if ( handle == null )
		{
			return false;
		}
		
		// Assumes the variables property is an ArrayList of VariableElementHandle.
		ArrayList<?> properties = (ArrayList<?>) handle.getProperty( VARIABLES );
		if ( properties != null )
		{
			Iterator<?> itr = properties.iterator( );
			while ( itr.hasNext( ) )
			{
				VariableElementHandle variable = (VariableElementHandle) itr.next( );
				// The stored value keeps its quotes, so it is compared against the quoted literal.
				if ( variable.getName( ).equals( FLEXCOMPONENTTYPE )
				        && variable.getValue( ).equals( "\"" + FLEXTABLE + "\"" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the column name to format pattern map.
	 * 
	 * @param userParameters the user parameters.
	 * @param context the report context.
	 * @return the map, or null if there is no format information.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> setDataFormatter( Map<String, String> userParameters,
	        IReportContext context )
	{
		String columnformat;
		String columnname;
		String pattern;
		Map<String, String> formatterMap = new HashMap<String, String>( );
		String fields[];

		DesignElementHandle handle = getDesignElementHandle( userParameters, context );
		if ( handle == null )
		{
			return null;
		}
		
		columnformat = getFormatInformation( handle );
		if ( columnformat != null )
		{
			// A value that starts with a quote loses its first and last character, so "\"a\""
			// becomes a.
			if ( columnformat.startsWith( "\"" ) )
			{
				columnformat = columnformat.substring( 1,
						columnformat.length( ) - 1 );
			}

			// Splits on the literal separator "|^^|".
			fields = columnformat.split( "\\|\\^\\^\\|" );

			// fields come in pairs: column name, then pattern; a last field without its pattern is
			// skipped
			for ( int i = 0; i + 1 < fields.length; i++ )
			{
				// Each field keeps only the text after its first '='. For example,
				// "name=AMOUNT|^^|pattern=#,##0.00" maps AMOUNT to "#,##0.00". A field with no '='
				// is kept whole, since indexOf gives -1.
				columnname = fields[i].substring(
						fields[i].indexOf( "=" ) + 1, fields[i].length( ) );
				pattern = fields[++i].substring(
						fields[i].indexOf( "=" ) + 1, fields[i].length( ) );
				// A repeated column name replaces the earlier pattern.
				formatterMap.put( columnname, pattern );
			}

			return formatterMap;
		}

		return null;
	}

	/**
	 * @param userParameters the user parameters
	 * @param context the report context
	 * @return the design element given by the instance id parameter, or null
	 */
	private static DesignElementHandle getDesignElementHandle(
			Map<String, String> userParameters, IReportContext context )
	{
		// Returns null when there are no parameters, no instance id, or an id that does not parse.
		if ( userParameters == null )
		{
			return null;
		}
		
		String instanceIdParameter = userParameters.get( INSTANCE_ID );
		if ( instanceIdParameter == null )
		{
			return null;
		}
		
		InstanceID instanceId = InstanceID.parse( instanceIdParameter );
		if ( instanceId == null )
		{
			return null;
		}
		
		// The element is found by the component id part of the instance id.
		return context.getDesignHandle( ).getElementByID( instanceId.getComponentID( ) );
	}

	/**
	 * @param handle the design element
	 * @return the value of the format pattern variable, or null
	 */
	private static String getFormatInformation( DesignElementHandle handle )
	{
		ArrayList<?> properties = (ArrayList<?>) handle.getProperty( VARIABLES );
		if ( properties != null )
		{
		    Iterator<?> itr = properties.iterator( );
		    while ( itr.hasNext( ) )
		    {
		        VariableElementHandle variable = (VariableElementHandle) itr.next( );
		        // The first variable with this name wins.
		        if ( variable.getName( ).equals( FORMAT_PATTERN ) )
		        {
		            return variable.getValue();
		        }
		    }
		}
		
		return null;
	}
}
