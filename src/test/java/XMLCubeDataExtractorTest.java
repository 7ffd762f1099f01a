/*
 * Tests the XML cube extractor end to end on the SalesCube of the sample design, using the engine
 * that BirtTestBase starts once per class. run drives CubeExtraction.run into a temp file and
 * reads the file back. rows pulls each row's values out of that XML and sorts them. The tests
 * check the column header and the cells, the row limit, the single total when there are no edges,
 * pattern formatting taken from the element's variables, and the exception thrown when the stream
 * has been closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obvivio.birt.report.engine.api.ICubeExtractionResultSet;
import com.obvivio.birt.report.engine.dataextraction.xml.XMLCubeDataExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.core.exception.BirtException;
import org.junit.Test;

public class XMLCubeDataExtractorTest extends BirtTestBase
{
	/**
	 * The argument array follows the layout CubeExtraction.run reads: design, cube, row
	 * dimensions, column dimensions, maxRows as text, then the output path; rows and columns are
	 * comma separated, and "-" means none.
	 */
	private static String run( String rows, String columns, int maxRows ) throws Exception
	{
		File out = File.createTempFile( "cube", ".xml" );
		CubeExtraction.run( engine, new String[] {DESIGN, "SalesCube", rows, columns, "" + maxRows, out.getPath( )} );
		return new String( Files.readAllBytes( out.toPath( ) ), "UTF-8" );
	}

	/**
	 * @return the rows' contents, sorted
	 */
	private static List<String> rows( String xml )
	{
		List<String> rows = new ArrayList<String>( );
		// The non-greedy group stops each match at the first </row>; a greedy one would swallow
		// everything from the first <row> to the last </row> as one match.
		for ( Matcher m = Pattern.compile( "<row>(.*?)</row>" ).matcher( xml ); m.find( ); )
		{
			// "<value>East</value><value>Apple</value><value>12.5</value>" first becomes
			// "<value>East|Apple|12.5</value>", then loses its remaining tags, giving
			// "East|Apple|12.5"; an empty value leaves an empty field.
			rows.add( m.group( 1 ).replace( "</value><value>", "|" ).replaceAll( "</?value>", "" ) );
		}
		// Sorting keeps the assertions independent of the order in which the extractor visits the
		// cells.
		Collections.sort( rows );
		return rows;
	}

	@Test
	public void extractsEveryCellOfTheCube( ) throws Exception
	{
		String xml = run( "Region", "Product", -1 );
		// The header is everything up to and including "<rows>", which is 6 characters long. The
		// columns come in binding order: the row-edge level, then the column-edge level, then the
		// measure.
		assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n\t<columns>\n"
				+ "\t\t<column name=\"REGION\" displayname=\"REGION\" type=\"5\" typename=\"String\"/>\n"
				+ "\t\t<column name=\"PRODUCT\" displayname=\"PRODUCT\" type=\"5\" typename=\"String\"/>\n"
				+ "\t\t<column name=\"AMOUNT\" displayname=\"AMOUNT\" type=\"3\" typename=\"Float\"/>\n\t</columns><rows>",
				xml.substring( 0, xml.indexOf( "<rows>" ) + 6 ) );
		// Two regions times two products give four cells, each holding the AMOUNT for that pair.
		assertEquals( Arrays.asList( "East|Apple|12.5", "East|Pear|4", "West|Apple|7.25", "West|Pear|3" ),
				rows( xml ) );
	}

	@Test
	public void rowLimitCutsTheRows( ) throws Exception
	{
		// Both dimensions go on the row edge and none on the column edge, so the limit of 3 cuts
		// the 4 cells down to 3 rows.
		assertEquals( 3, rows( run( "Region,Product", "-", 3 ) ).size( ) );
	}

	@Test
	public void queryWithNoEdgesWritesOneRowOfTotals( ) throws Exception
	{
		// With no edges, the query gives one cell that aggregates every amount: 12.5 + 4 + 7.25 +
		// 3 = 26.75.
		assertEquals( Arrays.asList( "26.75" ), rows( run( "-", "-", -1 ) ) );
	}

	@Test
	public void formatsTheMeasureByTheElementsPattern( ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		// The option is built by hand so that its UserParameters can point at ELEMENT_ID, the
		// element that context() equips with the pattern variable.
		CubeExtraction.Option option = new CubeExtraction.Option( );
		option.setOutputStream( out );
		option.setOption( "UserParameters", userParameters( ELEMENT_ID ) );
		XMLCubeDataExtractor extractor = new XMLCubeDataExtractor( );
		extractor.initialize( context( "DataExtractionColumnFormatPattern", "name=AMOUNT|^^|pattern=0.000" ), option );
		extractor.output( CubeExtraction.execute( XMLExtractExample.openDesign( engine, DESIGN ), "SalesCube",
				new String[] {"Region"}, new String[0], -1 ) );
		// Only Region is on an edge, so products are summed: East is 12.5 + 4 = 16.5, which the
		// pattern 0.000 writes as 16.500; West is 7.25 + 3 = 10.25, written as 10.250.
		assertEquals( Arrays.asList( "East|16.500", "West|10.250" ), rows( out.toString( "UTF-8" ) ) );
	}

	@Test
	public void aFailedWriteIsThrown( ) throws Exception
	{
		FileOutputStream out = new FileOutputStream( File.createTempFile( "cube", ".xml" ) );
		// Closing the stream before output makes every write fail with an IOException, which
		// output must surface as a BirtException.
		out.close( );
		CubeExtraction.Option option = new CubeExtraction.Option( );
		option.setOutputStream( out );
		final XMLCubeDataExtractor extractor = new XMLCubeDataExtractor( );
		extractor.initialize( context( ), option );
		final ICubeExtractionResultSet cube = CubeExtraction.execute( XMLExtractExample.openDesign( engine, DESIGN ),
				"SalesCube", new String[] {"Region"}, new String[0], -1 );
		assertThrows( BirtException.class, ( ) -> extractor.output( cube ) );
	}
}
