package unnamed;

/**
 * Fields are implicitly public static final, but the array elements stay writable.
 */
public interface KeyCodes
{
	// resource ids of the font layers' .rff glyph data
	public static final short[] fontDataIds = {
			83,
			86,
			88,
			90
		};
	
	// resource ids of the font layers' .png images
	public static final short[] fontImageIds = {
			82, 
			85, 
			87,
			89 
		};
}
