import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;

/**
 * Runs a report design into a report document with the BIRT engine, then has BIRT's data
 * extraction task write one table's result set as XML.
 * 
 * Usage: XMLExtractExample design.rptdesign tableName output.xml [locale]
 */
public class XMLExtractExample
{
	public static void main( String[] args ) throws Exception
	{
		IReportEngine engine = startEngine( );
		try
		{
			run( engine, args );
		}
		finally
		{
			engine.destroy( );
			Platform.shutdown( );
		}
	}

	/**
	 * Extracts the table args[1] of the design args[0] into the file args[2], in the locale args[3]
	 * if one is given.
	 */
	public static void run( IReportEngine engine, String[] args ) throws Exception
	{
		try ( OutputStream out = new FileOutputStream( args[2] ) )
		{
			IDataExtractionTask task = openTable( engine, args[0], args[1] );
			if ( args.length > 3 )
			{
				task.setLocale( Locale.forLanguageTag( args[3] ) );
			}
			DataExtractionOption option = new DataExtractionOption( );
			option.setOutputFormat( "xml" ); //$NON-NLS-1$
			option.setOutputStream( out );
			task.extract( option );
			checkErrors( task );
		}
	}

	/**
	 * Starts the BIRT platform and its report engine.
	 */
	public static IReportEngine startEngine( ) throws BirtException
	{
		EngineConfig config = new EngineConfig( );
		Platform.startup( config );
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY );
		return factory.createReportEngine( config );
	}

	/**
	 * Opens a design whose flat-file data sources read the CSV files beside it.
	 */
	public static IReportRunnable openDesign( IReportEngine engine, String design ) throws Exception
	{
		File file = new File( design ).getAbsoluteFile( );
		IReportRunnable runnable = engine.openReportDesign( file.getPath( ) );
		for ( Object source : runnable.getDesignHandle( ).getModuleHandle( ).getAllDataSources( ) )
		{
			if ( source instanceof OdaDataSourceHandle
					&& ( (OdaDataSourceHandle) source ).getExtensionID( ).endsWith( ".flatfile" ) ) //$NON-NLS-1$
			{
				( (OdaDataSourceHandle) source ).setProperty( "HOME", file.getParent( ) ); //$NON-NLS-1$
			}
		}
		return runnable;
	}

	/**
	 * Runs a design into a report document and selects one table's result set for extraction.
	 */
	public static IDataExtractionTask openTable( IReportEngine engine, String design, String table )
			throws Exception
	{
		File document = File.createTempFile( "report", ".rptdocument" ); //$NON-NLS-1$ //$NON-NLS-2$
		document.deleteOnExit( );
		IRunTask run = engine.createRunTask( openDesign( engine, design ) );
		run.run( document.getPath( ) );
		checkErrors( run );
		run.close( );
		IDataExtractionTask task = engine.createDataExtractionTask( engine.openReportDocument( document.getPath( ) ) );
		task.selectResultSet( table );
		return task;
	}

	/**
	 * Throws the first error that the engine task collected.
	 */
	public static void checkErrors( IEngineTask task ) throws Exception
	{
		if ( !task.getErrors( ).isEmpty( ) )
		{
			throw (Exception) task.getErrors( ).get( 0 );
		}
	}
}
