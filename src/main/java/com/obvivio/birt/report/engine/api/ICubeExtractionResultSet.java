package com.obvivio.birt.report.engine.api;

import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.report.engine.api.IResultMetaData;

/**
 * A cube query result handed to a cube data extraction.
 */
public interface ICubeExtractionResultSet
{
	/**
	 * @return the metadata of the cube query's bindings
	 */
	IResultMetaData getCubeMetaData( );

	/**
	 * @return the cursor over the cube query's result
	 */
	ICubeCursor getCubeCursor( );

	/**
	 * @return the most rows to extract; negative means no limit
	 */
	int getMaxRows( );
}
