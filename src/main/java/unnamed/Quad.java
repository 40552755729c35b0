package unnamed;

final class Quad
{
	/**
	 * Four vertices of x, y, z; the collision test reads only x and z.
	 */
	private int[][] vertices = new int[4][3];
	
	/**
	 * These arrays are shared by every call, so two intersects calls must not overlap across
	 * threads.
	 */
	private static int[] axisScratch = new int[2];
	private static int[] projScratch = new int[2];
	
	public Quad()
	{
	}
	
	// set a vertex
	public final void setVertex(int index, int[] vData)
	{
		// index must be 0..3 and vData must hold at least three values. The values are copied, so
		// later changes to vData don't move the quad.
		vertices[index][0] = vData[0];
		vertices[index][1] = vData[1];
		vertices[index][2] = vData[2];
	}
	
	// collision detection on the x/z plane using the edges of both quads as axes
	public static boolean intersects( Quad q1, Quad q2 )
	{
		int n[] = axisScratch;
		int d[] = projScratch;
		int[][] v1 = q1.vertices;
		int[][] v2 = q2.vertices;
		// j trails i, so each pass takes the edge from vertex j to vertex i, and the first pass
		// closes the loop from the last vertex.
		for( int i = 0, j = v1.length - 1; i < v1.length; j = i++ )
		{
			int vo[] = v1[i];
			int vi[] = v1[j];
			n[ 0 ] = vo[ 0 ] - vi[ 0 ];
			n[ 1 ] = vo[ 2 ] - vi[ 2 ];
			FixedMath.edgeNormal( n, d );
			n[ 0 ] = vo[ 0 ];
			n[ 1 ] = vo[ 2 ];
			int proj = FixedMath.classifyAgainstAxis( v2, d, n );
			// A result of 1 for any edge of either quad ends the test with false. The method
			// returns true only when no edge gives 1.
			if( proj == 1 )
			{
				return false;
			}
		}
		for( int i = 0, j = v2.length - 1; i < v2.length; j = i++ )
		{
			int vo[] = v2[i];
			int vi[] = v2[j];
			n[ 0 ] = vo[ 0 ] - vi[ 0 ];
			n[ 1 ] = vo[ 2 ] - vi[ 2 ];
			FixedMath.edgeNormal( n, d );
			n[ 0 ] = vo[ 0 ];
			n[ 1 ] = vo[ 2 ];
			int proj = FixedMath.classifyAgainstAxis( v1, d, n );
			if( proj == 1 )
			{
				return false;
			}
		}
		return true;
	}
}
