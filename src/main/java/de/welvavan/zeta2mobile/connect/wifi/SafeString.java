package de.welvavan.zeta2mobile.connect.wifi;

import android.net.wifi.WifiInfo;
import android.os.Build;

import de.welvavan.zeta2mobile.connect.Method;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * <p>A SafeString object wraps bytes of a SSID or BSSID.
 * The value of {@code getSSID ()} of a WifiInfo object is either a String
 * in double quotes (SSID from home Wifi networks) or the the hex value of
 * strange bytes of a SSID (like from an Apple Airport network).</p>
 *
 * <p>The String representation of a SSID contains - following the IEEE standards -
 * simple printable US-ASCII characters only, while in practice any character representations
 * can occur.</p>
 *
 * <p>The String representation of a BSSID follows the well known format of MAC addresses.</p>
 * <p>Most operations internally manage a sequence of 8-bit bytes (octets).
 * The bytes of the object are parsed from a hexadecimal
 * sequence or from a well formed quoted string,
 * i.e. the string must start and end with one single double quote.</p>
 */
class SafeString {
	// scheme used for Wifi SSID and BSSID.
	//  each byte is separated by a colon.
	//  Each byte is specified by h1 followed by h2. h1 and h2 are hexadecimal
    //	digits, i.e. digits 0-9 or letters a-f respectively how they are
    //	used in the base-16 number system.
    private static final Pattern
    	HEX_SCHEME = Pattern.compile("[0-9a-f]?[0-9a-f](?::[0-9a-f]{2})*");
    private static final String UTF_8 = "UTF-8";
    private static final char DOUBLE_QUOTE_CHAR = '\"';
    private static final String DOUBLE_QUOTE_STRING = "\"";
    private static final Pattern CONTROL_CHARACTER_SCHEME =
        Pattern.compile("\\p{C}");
    //Supported charset for displaying weird SSID or BSSID objects.
    private static final Charset UTF_8_CHARSET = Charset.forName(UTF_8);
    /**
     * Octets of the SSID or BSSID. For hex input, leading zero bytes are kept so the length
     * matches the digit pairs.
     */
    private byte [] bytes;
    /**
     * Set when the hex input had an odd digit count. equals, hashCode and both string forms use
     * it, so "a:bc" and "0a:bc" differ.
     */
    private boolean odd;

    /**
     * @param wifiInfo a descriptor of a connected wireless network.
     */
    public SafeString(WifiInfo wifiInfo) {
        // Below Jelly Bean the hint is null, so an SSID matching the hex scheme is parsed as
        // bytes. From Jelly Bean on, enclosing quotes are stripped and the rest is taken as text.
        this(wifiInfo.getSSID(), Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
            null: true);
    }

    /**
     * @param text maybe a charSequence in double quotes, a series of hexadecimal
     * 		numbers (optionally separated by colons), or any other text.
     * @param hint if {@code true}, the text is taken as text and enclosing
     * 		double quotes are removed; otherwise a hexadecimal text is
     * 		parsed as bytes
     */
    public SafeString(String text, Boolean hint) {
    	Object parameters[] = {text, hint};
    	Method.begin(parameters);

    	try {
            int length = text.length();
            boolean asText = true;

            // Only Boolean.TRUE forces text. Both false and null fall through to the hex check
            // below.
            if (Boolean.TRUE.equals(hint)) {
            	//try to unquote String
            	if (text.startsWith(DOUBLE_QUOTE_STRING) &&
            			text.endsWith(DOUBLE_QUOTE_STRING) && (2 < length)) {
            		// This needs more than two characters: a quoted a becomes a, while a string of
            		// just two quotes is kept unchanged.
            		text = text.substring(1, length - 1);
            	} else if (Boolean.FALSE.equals(hint)) {
                asText = false;
            	}
            } else if (HEX_SCHEME.matcher(text).matches()) {
                // Colons only separate pairs, e.g. "a:bc" becomes "abc": length 3, remainder 1,
                // newLength 2.
                text = text.replaceAll(":", "");
            	asText = false;
            	length = text.length();
            }
            if (asText) {
                try {
                    //unclear whether UTF-8 is enabled at any necessary
                    //points on Android - but at least a common encoding in
                    //other western environments
                    bytes = text.getBytes(UTF_8);
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this is not expected.
                    throw new RuntimeException(e.getMessage(), e);
                }
            } else {
            	int remainder = length % 2;
            	int newLength = (length + remainder) / 2;
                // The scheme guarantees at least one lowercase hex digit, so parsing cannot fail
                // here.
                BigInteger value = new BigInteger(text, 16/*radix*/);
                byte [] binary = value.toByteArray();

                // E.g. "00:01" gives digits "0001", BigInteger 1 and binary {0x01}, which is
                // padded to {0x00, 0x01}.
                if (binary.length < newLength) {
                    // Leading zero bytes were dropped by BigInteger,
                    // restore them in front.
                    bytes = new byte[newLength];
                    System.arraycopy(binary, 0, bytes, newLength - binary.length,
                        binary.length);
                } else {
                    // BigInteger may have prepended a sign byte, which is dropped.
                    bytes = Arrays.copyOfRange(binary, binary.length - newLength, binary.length);
                }
                odd = 1 == remainder;
            }
            Method.end();
      } catch (RuntimeException ex) {
      	throw Method.failed(ex);
      }
    }

    /**
     * @return String hex representation of SSID or BSSID
     */
    private String toHexString() {
        Method.begin();

        try {
            // Each byte gives two digits, one less for odd input, e.g. {0x0a, 0xbc} with odd set
            // gives 3, matching "abc".
            int minLength = bytes.length * 2;

            // when scheme asks for a leading 0, get rid of it
            if (odd) {
                --minLength;
            }

            // BigInteger drops leading zeros, which the loop below restores up to minLength.
            String digits = new BigInteger(1, bytes).toString(16);
            int length = digits.length();

            if (length == minLength) {
                return Method.end(digits);
            }

            StringBuilder builder = new StringBuilder(minLength);

            for (; length < minLength; ++length) {
            	builder.append('0');
            }

            return Method.end(builder.append(digits).toString());
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    @Override
    /**
     * Answer whether another object is equal, i.e. has the same binary
     * representation as this SafeString.
     *
     * @return {@code true} if {@code obj} is equal to this SafeString.
     */
    public boolean equals(Object obj) {
    	Method.begin();

    	try {
            if (this == obj) {
            	return Method.end(true);
            }
            if (obj == null) {
            	return Method.end(false);
            }
            if (!(obj instanceof SafeString)) {
            	return Method.end(false);
            }
            SafeString sstr = (SafeString)obj;

            // Both fields must match. hashCode uses the same two fields and must stay in step with
            // this.
            return Method.end(Arrays.equals(bytes, sstr.bytes) && (odd == sstr.odd));
      } catch (RuntimeException ex) {
          throw Method.failed(ex);
      }
    }

    @Override
    /**
     * Answer an int composed of the hash values of all objects
     * that make up this SafeString.
     *
     * @return {@code int} that is the hash value for this SafeString
     */
    public int hashCode() {
    	Method.begin();

    	try {
            final int prime = 31;
            int result = 1;

            result = prime * result + Arrays.hashCode(bytes);
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (odd ? 1231 : 1237);

            return Method.end(result);
      } catch (RuntimeException ex) {
        	throw Method.failed(ex);
      }
    }

    /**
     * Provide the SSID or BSSID as it is desired for a wifiConfigure object.
     *
     * @return text decodable as UTF-8 in double quotes, otherwise
     * a series of hexadecimal digits.
     */
    public String toQuotedStyle() {
 	    Method.begin();

	    try {
            try {
                if (odd) {
                	// an odd number of hex digits is outside UTF-8 scheme
                	throw new CharacterCodingException();
                }
                CharsetDecoder decoder = UTF_8_CHARSET.newDecoder();

                // Malformed bytes raise CharacterCodingException instead of being replaced, which
                // selects the hex fallback below.
                decoder.onMalformedInput(CodingErrorAction.REPORT);

                CharBuffer charBuffer =  decoder.decode(ByteBuffer.wrap(bytes));

                // Unlike toString, control characters are not rejected here.
                return Method.end(DOUBLE_QUOTE_CHAR + charBuffer.toString() + DOUBLE_QUOTE_CHAR);
            } catch (CharacterCodingException e) {
            }
            // not decodable as text, use the hex digits
            return Method.end(toHexString());
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }

    @Override
    /**
     * Decode the bytes as UTF-8 text; if they are not valid UTF-8 or
     * contain control characters, show them as hexadecimal bytes
     * separated by colons.
     */
    public String toString() {
    	Method.begin();

    	try {
            try {
                if (odd) {
                	// an odd number of hex digits is outside UTF-8 scheme
                	throw new CharacterCodingException();
                }
                CharsetDecoder decoder = UTF_8_CHARSET.newDecoder();

                decoder.onMalformedInput(CodingErrorAction.REPORT);

                CharBuffer charBuffer =  decoder.decode(ByteBuffer.wrap(bytes));
                String s = charBuffer.toString();

                if (CONTROL_CHARACTER_SCHEME.matcher(s).find()) {
                	// Note: this expects well formed Unicode-16 characters
                	// in Java String. Java internal supplemental characters
                	// have the \p{C} property.
                	throw new CharacterCodingException();
                }
                return Method.end(s);
            } catch (CharacterCodingException e) {
            }
            // Exceptional case, seems a BSSID, store it in normal Android
            // String representation.
            String str = toHexString();

            if (odd) {
                // restore the leading 0 so that the digits group in pairs
                str = '0' + str;
            }
            int length = str.length();
            // Capacity is two digits per byte plus the colons, e.g. 4 digits give 6, enough for
            // "0a:bc".
            double size = (1.5 * length);
            int max = (int)Math.ceil(size);
            StringBuilder builder = new StringBuilder(max);

            for (int i = 0; i < str.length(); i += 2) {
                if (0 < i) {
                	// colons aid in human readability of BSSID
                    builder.append(':');
                }
                builder.append(str.substring(i, i + 2));
            }
            // E.g. "0abc" groups to "0a:bc", and dropping the 0 gives "a:bc". That string parses
            // back to the same bytes and odd flag.
            String text = builder.toString();

            // To prevent a 1 byte (=2 digit) input from looking the same as a
            // 1 character input, we cannot leave away the leading 0 of the
            // hex notation but we need to show this odd condition somehow.
            return Method.end(odd ? text.substring(1): text);
        } catch (RuntimeException ex) {
            throw Method.failed(ex);
        }
    }
}
