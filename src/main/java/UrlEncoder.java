import java.io.UnsupportedEncodingException;

// Percent-encodes text for a URL query, since CLDC has no java.net.URLEncoder.
public class UrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	// Letters, digits and "-_.*" stay, a space becomes '+', every other byte of the text in
	// the given encoding becomes %XX.
	public static String encode(String s, String encoding)
			throws UnsupportedEncodingException {
		byte[] bytes = s.getBytes(encoding);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%');
				buffer.append(HEX.charAt(b >> 4));
				buffer.append(HEX.charAt(b & 0x0F));
			}
		}
		return buffer.toString();
	}
}
