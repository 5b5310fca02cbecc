package potato.system;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes binary data for an application/x-www-form-urlencoded body: every byte is taken as
 * one ISO-8859-1 character, so form decoding in that charset gives back the same bytes.
 */
public final class ByteEncoder {
	public static String encode(byte[] data) throws UnsupportedEncodingException {
		return URLEncoder.encode(new String(data, "ISO-8859-1"), "ISO-8859-1");
	}
}
