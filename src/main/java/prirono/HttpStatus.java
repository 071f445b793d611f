/*
 * Classifies HTTP status codes: 100–199 are informational, and 300–399 count as redirects except
 * 304 and 305.
 */
package prirono;

public final class HttpStatus {

	public static boolean isInformational(final int stateCode)
	{
		return stateCode >= 100 && stateCode <= 199;
	}

	public static boolean isRedirect(int stateCode)
	{

		return stateCode >= 300 && stateCode <= 399
			&& stateCode != 304 && stateCode != 305;
	}
}
