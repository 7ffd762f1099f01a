/*
 * Tests the XML table extractor two ways. The first test goes through BIRT's data extraction task
 * with the "xml" format. The others build XMLDataExtractor directly with UserParameters that point
 * at ELEMENT_ID, so the variables given to context() control the output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.birt.report.engine.dataextraction.xml.XMLDataExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import org.eclipse.birt.report.engine.api.DataExtractionOption;
import org.junit.Test;

public class XMLDataExtractorTest extends BirtTestBase
{
	@Test
	public void extractsTableThroughTheDataExtractionTask( ) throws Exception
	{
		File out = File.createTempFile( "table", ".xml" );
		// The locale tag "de" is set on the task. It shows up as locale="de" on the data element,
		// as decimal commas (10,5) and as day.month.year dates.
		XMLExtractExample.run( engine, new String[] {DESIGN, "SalesTable", out.getPath( ), "de"} );
		// The West row whose SOLD date is null is written as an empty value element.
		assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data locale=\"de\">\n\t<columns>\n"
				+ "\t\t<column name=\"REGION\" displayname=\"Region\" type=\"5\" typename=\"String\"/>\n"
				+ "\t\t<column name=\"AMOUNT\" displayname=\"Amount\" type=\"3\" typename=\"Float\"/>\n"
				+ "\t\t<column name=\"SOLD\" displayname=\"Sold\" type=\"9\" typename=\"Date\"/>\n\t</columns><rows>"
				+ "<row><value>East</value><value>10,5</value><value>02.01.2020</value></row>"
				+ "<row><value>East</value><value>2</value><value>05.01.2020</value></row>"
				+ "<row><value>East</value><value>4</value><value>03.01.2020</value></row>"
				+ "<row><value>West</value><value>7,25</value><value></value></row>"
				+ "<row><value>West</value><value>3</value><value>01.02.2020</value></row></rows>\n</data>",
				new String( Files.readAllBytes( out.toPath( ) ), "UTF-8" ) );
	}

	private static String extract( String... variables ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		DataExtractionOption option = new DataExtractionOption( );
		option.setOutputStream( out );
		option.setOption( "UserParameters", userParameters( ELEMENT_ID ) );
		XMLDataExtractor extractor = new XMLDataExtractor( );
		extractor.initialize( context( variables ), option );
		// The result set that openTable's task gives from extract() is handed straight to the
		// extractor's output.
		extractor.output( XMLExtractExample.openTable( engine, DESIGN, "SalesTable" ).extract( ) );
		return out.toString( "UTF-8" );
	}

	@Test
	public void formatsColumnsByTheElementsPatterns( ) throws Exception
	{
		// The pattern #,##0.00 writes 10.5 as 10.50, and yyyy/MM/dd writes the 2 January 2020 date
		// as 2020/01/02.
		String xml = extract( "DataExtractionColumnFormatPattern",
				"name=AMOUNT|^^|pattern=#,##0.00|^^|name=SOLD|^^|pattern=yyyy/MM/dd" );
		assertTrue( xml, xml.contains( "<row><value>East</value><value>10.50</value><value>2020/01/02</value></row>" ) );
	}

	@Test
	public void flexTableDatesCarryTheirMilliseconds( ) throws Exception
	{
		// With FlexComponentType set to "Flex Table" (quotes included), a date is written as its
		// formatted text, then "|^^|", then its epoch milliseconds. Date.valueOf computes those
		// milliseconds in the JVM's default time zone. A null date stays empty.
		String xml = extract( "FlexComponentType", "\"Flex Table\"" );
		assertTrue( xml, xml.contains( "<row><value>East</value><value>10.5</value><value>Jan 2, 2020|^^|"
				+ Date.valueOf( "2020-01-02" ).getTime( ) + "</value></row>" ) );
		assertTrue( xml, xml.contains( "<row><value>West</value><value>7.25</value><value></value></row>" ) );
	}
}
