/*
 * Names shared by both XML extractors: the first group holds element and attribute names passed to
 * the writer's tag methods, and the row group holds complete tag text printed raw.
 */
package com.obvivio.birt.report.engine.dataextraction.xml;

public interface XMLDataConstants  
{
	public static final String DATA = "data";
	public static final String LOCALE = "locale";
	public static final String COLUMNS = "columns";
	public static final String COLUMN = "column";
	public static final String NAME = "name";
	public static final String DISPLAYNAME = "displayname";
	public static final String TYPE = "type";
	public static final String TYPENAME = "typename";
	
	public static final String ROWS = "<rows>";
	public static final String ROW = "<row>";
	public static final String VALUE = "<value>";
	public static final String VALUEC = "</value>";
	public static final String ROWC = "</row>";
	public static final String ROWSC = "</rows>";
    
}
