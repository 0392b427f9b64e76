package lanvorix.taxi.app;

/**
 * Scrambles a hex id before it goes to the registration service: each hex digit is shifted by
 * the key and its position, so the result stays a URL-safe hex string of the same length.
 */
public class Scrambler {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Digits are matched case-insensitively and written uppercase; any other character passes
	 * through unchanged. Example, key 5: "a1" gives "20", since (10+5+0+3)%16 = 2 and (1+5+7+3)%16
	 * = 0.
	 */
	public static String encodeString(String text, int key) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			int v = HEX.indexOf(Character.toUpperCase(text.charAt(i)));
			// The sum must stay non-negative: with a key below -3, % can yield a negative index
			// and charAt throws.
			sb.append(v < 0 ? text.charAt(i) : HEX.charAt((v + key + i * 7 + 3) % 16));
		}
		return sb.toString();
	}
}
