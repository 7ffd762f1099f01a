/*
 * Stand-in for the host engine's cube extraction step, which is not to be had here. It does the
 * caller's part and no more: builds a cube query from a design, runs it over BIRT's own cube
 * engine, and hands the result to XMLCubeDataExtractor.
 */
import com.obvivio.birt.report.engine.api.ICubeExtractionOption;
import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.dataextraction.xml.XMLCubeDataExtractor;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.impl.query.CubeElementFactory;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.data.adapter.api.DataRequestSession;
import org.eclipse.birt.report.data.adapter.api.DataSessionContext;
import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.impl.ResultMetaData;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;
import org.eclipse.birt.report.model.api.olap.HierarchyHandle;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.olap.MeasureGroupHandle;
import org.eclipse.birt.report.model.api.olap.MeasureHandle;
import org.mozilla.javascript.Scriptable;

/**
 * Usage: CubeExtraction design.rptdesign cubeName rowDimensions columnDimensions maxRows output.xml
 * 
 * Dimensions are comma separated; "-" gives none.
 */
public class CubeExtraction
{
	/**
	 * The option that the engine hands to a cube extraction.
	 */
	public static class Option extends DataExtractionOption implements ICubeExtractionOption
	{
	}

	public static void main( String[] args ) throws Exception
	{
		IReportEngine engine = XMLExtractExample.startEngine( );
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
	 * Extracts the cube args[1] of the design args[0] into the file args[5].
	 */
	public static void run( IReportEngine engine, String[] args ) throws Exception
	{
		try ( OutputStream out = new FileOutputStream( args[5] ) )
		{
			IReportRunnable runnable = XMLExtractExample.openDesign( engine, args[0] );
			Option option = new Option( );
			option.setOutputStream( out );
			XMLCubeDataExtractor extractor = new XMLCubeDataExtractor( );
			extractor.initialize( ( (EngineTask) engine.createRunTask( runnable ) ).getReportContext( ), option );
			extractor.output( execute( runnable, args[1], split( args[2] ), split( args[3] ),
					Integer.parseInt( args[4] ) ) );
		}
	}

	private static String[] split( String dimensions )
	{
		return dimensions.equals( "-" ) ? new String[0] : dimensions.split( "," ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs a query over every level of the given dimensions and every measure of the cube.
	 */
	public static ICubeExtractionResultSet execute( IReportRunnable runnable, String cubeName,
			String[] rows, String[] columns, final int maxRows ) throws Exception
	{
		ReportDesignHandle design = (ReportDesignHandle) runnable.getDesignHandle( );
		CubeHandle cube = design.findCube( cubeName );
		DataRequestSession session = DataRequestSession.newSession(
				new DataSessionContext( DataSessionContext.MODE_DIRECT_PRESENTATION, design ) );
		session.defineCube( cube );
		ICubeQueryDefinition query = new CubeElementFactory( ).createCubeQuery( cubeName );
		QueryDefinition bindings = new QueryDefinition( );
		String[][] edges = {rows, columns};
		int[] edgeTypes = {ICubeQueryDefinition.ROW_EDGE, ICubeQueryDefinition.COLUMN_EDGE};
		for ( int e = 0; e < edges.length; e++ )
		{
			IEdgeDefinition edge = edges[e].length == 0 ? null : query.createEdge( edgeTypes[e] );
			for ( String dimension : edges[e] )
			{
				HierarchyHandle hierarchy = cube.getDimension( dimension ).getDefaultHierarchy( );
				IHierarchyDefinition definition = edge.createDimension( dimension )
						.createHierarchy( hierarchy.getName( ) );
				for ( int i = 0; i < hierarchy.getLevelCount( ); i++ )
				{
					LevelHandle level = hierarchy.getLevel( i );
					definition.createLevel( level.getName( ) );
					bind( query, bindings, level.getName( ), "dimension[\"" + dimension + "\"][\"" //$NON-NLS-1$ //$NON-NLS-2$
							+ level.getName( ) + "\"]", level.getDataType( ) ); //$NON-NLS-1$
				}
			}
		}
		for ( Object group : cube.getContents( CubeHandle.MEASURE_GROUPS_PROP ) )
		{
			for ( Object content : ( (MeasureGroupHandle) group ).getContents( MeasureGroupHandle.MEASURES_PROP ) )
			{
				MeasureHandle measure = (MeasureHandle) content;
				query.createMeasure( measure.getName( ) );
				bind( query, bindings, measure.getName( ), "measure[\"" + measure.getName( ) + "\"]", //$NON-NLS-1$ //$NON-NLS-2$
						measure.getDataType( ) );
			}
		}
		final ICubeCursor cursor = ( (ICubeQueryResults) session.execute( session.prepare( query ), null,
				(Scriptable) null ) ).getCubeCursor( );
		final IResultMetaData metaData = new ResultMetaData( bindings );
		return new ICubeExtractionResultSet( )
		{
			public IResultMetaData getCubeMetaData( )
			{
				return metaData;
			}

			public ICubeCursor getCubeCursor( )
			{
				return cursor;
			}

			public int getMaxRows( )
			{
				return maxRows;
			}
		};
	}

	private static void bind( ICubeQueryDefinition query, QueryDefinition bindings, String name,
			String expression, String dataType ) throws Exception
	{
		Binding binding = new Binding( name, new ScriptExpression( expression ) );
		binding.setDataType( DataAdapterUtil.adaptModelDataType( dataType ) );
		query.addBinding( binding );
		bindings.addBinding( binding );
	}
}
