package com.obvivio.birt.report.engine.data.cube.common;

import java.util.ArrayList;
import java.util.List;

import javax.olap.OLAPException;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.olap.api.ICubeCursor;

/**
 * Steps a cube cursor through every cell: its page edges, then its ordinate edges, move like an
 * odometer whose last edge turns fastest.
 */
public class EdgeCenter
{
	private List<EdgeCursor> edges = new ArrayList<EdgeCursor>( );
	private boolean started;

	/**
	 * @param cursor the cube cursor whose edges are moved
	 */
	@SuppressWarnings("unchecked")
	public EdgeCenter( ICubeCursor cursor ) throws OLAPException
	{
		edges.addAll( cursor.getPageEdge( ) );
		edges.addAll( cursor.getOrdinateEdge( ) );
	}

	/**
	 * Moves to the next cell; the first call puts every edge on its first position.
	 * 
	 * @return false once the first edge runs out, or when an edge is empty
	 */
	public boolean next( ) throws OLAPException
	{
		if ( !started )
		{
			started = true;
			for ( EdgeCursor edge : edges )
			{
				if ( !edge.first( ) )
				{
					return false;
				}
			}
			return true;
		}
		int i = edges.size( ) - 1;
		for ( ; i > 0 && !edges.get( i ).next( ); i-- )
		{
			edges.get( i ).first( );
		}
		return i > 0 || edges.get( 0 ).next( );
	}
}
