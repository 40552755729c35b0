/*
 * Four-vertex shape with an overlap test on the x/z plane that tries every edge of both quads as a
 * separating axis, using FixedMath for the normals and side tests.
 */
package unnamed;

final class Quad
{
	/**
	 * Each row is x, y, z; intersects reads only columns 0 and 2.
	 */
	private int[][] vertices = new int[4][3];
	
	/**
	 * Scratch buffers shared by every intersects call, so calls must not run concurrently.
	 */
	private static int[] edgeScratch = new int[2];
	private static int[] normalScratch = new int[2];
	
	public Quad()
	{
	}
	
	// set a vertex
	public final void setVertex(int index, int[] vData)
	{
		vertices[index][0] = vData[0];
		vertices[index][1] = vData[1];
		vertices[index][2] = vData[2];
	}
	
	// collision detection on the x/z plane using the edges of both quads as axes
	public static boolean intersects( Quad q1, Quad q2 )
	{
		int edge[] = edgeScratch;
		int normal[] = normalScratch;
		int[][] v1 = q1.vertices;
		int[][] v2 = q2.vertices;
		// j trails i, pairing each vertex with its predecessor: (3,0), (0,1), (1,2), (2,3).
		for( int i = 0, j = v1.length - 1; i < v1.length; j = i++ )
		{
			int end[] = v1[i];
			int start[] = v1[j];
			edge[ 0 ] = end[ 0 ] - start[ 0 ];
			edge[ 1 ] = end[ 2 ] - start[ 2 ];
			FixedMath.edgeNormal( edge, normal );
			edge[ 0 ] = end[ 0 ];
			edge[ 1 ] = end[ 2 ];
			// The axis passes through the edge's end vertex; a result of 1 ends the test with
			// false.
			int side = FixedMath.classifyAgainstAxis( v2, normal, edge );
			if( side == 1 )
			{
				return false;
			}
		}
		for( int i = 0, j = v2.length - 1; i < v2.length; j = i++ )
		{
			int end[] = v2[i];
			int start[] = v2[j];
			edge[ 0 ] = end[ 0 ] - start[ 0 ];
			edge[ 1 ] = end[ 2 ] - start[ 2 ];
			FixedMath.edgeNormal( edge, normal );
			edge[ 0 ] = end[ 0 ];
			edge[ 1 ] = end[ 2 ];
			int side = FixedMath.classifyAgainstAxis( v1, normal, edge );
			if( side == 1 )
			{
				return false;
			}
		}
		return true;
	}
}
