package unnamed;

/**
 * Fields are implicitly public static final, but the array elements stay writable.
 */
public interface KeyCodes
{
	// primary key codes
	public static final short[] keyCodesPrimary = {
			83,
			86,
			88,
			90
		};
	
	// alternative key codes
	public static final short[] keyCodesSecondary = {
			82, 
			85, 
			87,
			89 
		};
}
