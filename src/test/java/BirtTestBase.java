import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.VariableElementHandle;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.TableItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts one BIRT engine for a test class, and stands in for the design model of the engine that
 * loads this plug-in, whose report items carry a "variables" list.
 */
public abstract class BirtTestBase
{
	protected static final String DESIGN = "example/sales.rptdesign";
	protected static final long ELEMENT_ID = 1000;
	protected static IReportEngine engine;

	@BeforeClass
	public static void startEngine( ) throws Exception
	{
		engine = XMLExtractExample.startEngine( );
	}

	@AfterClass
	public static void destroyEngine( )
	{
		engine.destroy( );
	}

	/**
	 * @return user parameters whose instance id names the element id
	 */
	protected static Map<String, String> userParameters( long id )
	{
		return Collections.singletonMap( "__instanceid", new InstanceID( null, id, null ).toUniqueString( ) );
	}

	/**
	 * @return a report context of the sample design whose design handle returns, for ELEMENT_ID, an
	 *         element carrying the variables given as name, value pairs
	 */
	protected static IReportContext context( String... variables ) throws Exception
	{
		IReportContext context = ( (EngineTask) engine.createRunTask( XMLExtractExample.openDesign( engine,
				DESIGN ) ) ).getReportContext( );
		Module module = context.getDesignHandle( ).getModule( );
		final ArrayList<VariableElementHandle> list = new ArrayList<VariableElementHandle>( );
		for ( int i = 0; i < variables.length; i += 2 )
		{
			VariableElementHandle variable = context.getDesignHandle( ).getElementFactory( )
					.newVariableElement( variables[i] );
			variable.setValue( variables[i + 1] );
			list.add( variable );
		}
		final TableItem element = new TableItem( )
		{
			private final TableHandle handle = new TableHandle( module, this )
			{
				public Object getProperty( String name )
				{
					return "variables".equals( name ) ? list : super.getProperty( name );
				}
			};

			public DesignElementHandle getHandle( Module module )
			{
				return handle;
			}
		};
		element.setID( ELEMENT_ID );
		module.addElementID( element );
		return context;
	}
}
