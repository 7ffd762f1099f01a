/*
 * Tests how XMLDataExtractionUtil.setupFormatters fills an option's formatter map from the
 * DataExtractionColumnFormatPattern variable of the element that the "__instanceid" user parameter
 * names. The formatter helper seeds the option with OWN and returns whatever map the option holds
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obvivio.birt.report.engine.dataextraction.xml.XMLDataExtractionUtil;

import java.util.Collections;
import java.util.Map;

import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.junit.Test;

public class XMLDataExtractionUtilTest extends BirtTestBase
{
	/**
	 * Any case in which no pattern is taken leaves this exact map in place, and assertSame checks
	 * for that.
	 */
	private static final Map<String, String> OWN = Collections.singletonMap( "AMOUNT", "0" );

	private static Map<?, ?> formatter( Map<String, String> userParameters, String patterns ) throws Exception
	{
		DataExtractionOption option = new DataExtractionOption( );
		option.setFormatter( OWN );
		option.setOption( "UserParameters", userParameters );
		XMLDataExtractionUtil.setupFormatters( context( "DataExtractionColumnFormatPattern", patterns ), option );
		return option.getFormatter( );
	}

	@Test
	public void readsColumnPatternPairs( ) throws Exception
	{
		Map<String, String> parameters = userParameters( ELEMENT_ID );
		// Quotes around the variable's value are dropped. When a column is named twice, the later
		// pattern wins: "y".
		assertEquals( Collections.singletonMap( "A", "x" ), formatter( parameters, "\"name=A|^^|pattern=x\"" ) );
		assertEquals( Collections.singletonMap( "A", "y" ),
				formatter( parameters, "name=A|^^|pattern=x|^^|name=A|^^|pattern=y" ) );
	}

	@Test
	public void skipsAFieldWithoutItsPattern( ) throws Exception
	{
		Map<String, String> parameters = userParameters( ELEMENT_ID );
		// A trailing name with no pattern after it is skipped, so only A gets a pattern.
		assertEquals( Collections.singletonMap( "A", "x" ), formatter( parameters, "name=A|^^|pattern=x|^^|name=B" ) );
		// Both an empty value and an empty quoted value yield no pairs, so the option keeps OWN.
		assertSame( OWN, formatter( parameters, "" ) );
		assertSame( OWN, formatter( parameters, "\"\"" ) );
	}

	@Test
	public void keepsTheOptionsFormatterWithoutAnElement( ) throws Exception
	{
		String patterns = "name=A|^^|pattern=x";
		// All three cases keep OWN even though patterns are given: no instance id at all, an
		// __instanceid that is not an instance id string, and an id (ELEMENT_ID + 1) that names no
		// element.
		assertSame( OWN, formatter( Collections.<String, String> emptyMap( ), patterns ) );
		assertSame( OWN, formatter( Collections.singletonMap( "__instanceid", "not an id" ), patterns ) );
		assertSame( OWN, formatter( userParameters( ELEMENT_ID + 1 ), patterns ) );
	}
}
