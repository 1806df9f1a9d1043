/*
 * Holds everything needed to reach a scanner's HTTP API within one session: optional wireless
 * network access, host, scheme, port, path prefix and session ID. An instance is built empty, from
 * Intent extras, or from decoded QR-code JSON whose host string setHTTPRoot parses, and
 * putAsExtrasTo writes the same extras back so the connection can be handed between Android
 * components. Every request builds its address through newURL, which prepends the location, adds
 * the session parameter and picks https or http. The address is then fetched through
 * getResponseCode, getHTTPConnectionOK or urlToString, all of which open the connection through
 * getHTTPConnection without a proxy. equals and hashCode both use all six instance fields.
 */
package de.welvavan.zeta2mobile.connect;

import android.content.Intent;
import android.os.Build;

import de.welvavan.zeta2mobile.connect.wifi.WirelessAccess;
import de.welvavan.zeta2mobile.settings.ZetaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrappiert alle Informationen über das Ziel.
 */
public class ZetaConnection {
	/**
	 * These keys are shared by the Intent constructor and putAsExtrasTo, so changing one changes
	 * both sides of the round trip.
	 */
	private static final String	EXTRA_SERVICE_SET_ID	= "ZetaConnection.serviceSetID";
	private static final String	EXTRA_ENCRYPTION_KEY	= "ZetaConnection.encryptionKey";
	private static final String	EXTRA_HOSTNAME			= "ZetaConnection.hostname";
	private static final String	EXTRA_LOCATION			= "ZetaConnection.location";
	private static final String	EXTRA_PORT				= "ZetaConnection.port";
	private static final String	EXTRA_SECURE			= "ZetaConnection.secure";
	private static final String	EXTRA_SESSION_ID		= "ZetaConnection.sessionID";
	/**
	 * The connect timeout is used for every request, while the read timeout applies only where a
	 * caller passes it or asks for a header-only request.
	 */
	private static final int	CONNECT_TIMEOUT_MILLIS	= 12000;
	private static final int	READ_TIMEOUT_MILLIS		= 10000;
	private static final String	HTTP_PROTOCOL_SECURE	= "https";
	private static final String	HTTP_PROTOCOL_INTERCEPTABLE	= "http";
	private static final String	UTF_8					= "UTF-8";
	private static final String HTTP_METHOD_HEAD		= "HEAD";
	/**
	 * wirelessAccess is null when no network name is known, location is an empty string rather
	 * than null, and a port of -1 lets java.net.URL use the scheme's default port.
	 */
	protected WirelessAccess	wirelessAccess;
	protected String			hostname;
	protected String			location;
	protected int				port;
	protected boolean			secure;
	protected String			sessionID;

	/**
	 * location starts as "" so newURL can test its length without a null check, and port -1 means
	 * the scheme's default port, 443 or 80.
	 */
	public ZetaConnection() {
		Method.begin();
		try {
			this.wirelessAccess = null;
			this.hostname = null;
			this.location = "";
			this.port = -1;
			this.secure = false;
			this.sessionID = null;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Missing extras fall back to null, "", -1 and false, matching the no-argument constructor. A
	 * missing or empty network name gives no wireless access, while the key may stay null.
	 */
	public ZetaConnection(final Intent intent) {
		Method.begin(intent);
		try {
			final String serviceSetID = intent.getStringExtra(ZetaConnection.EXTRA_SERVICE_SET_ID);
			{
				final String encryptionKey = intent.getStringExtra(ZetaConnection.EXTRA_ENCRYPTION_KEY);
				this.wirelessAccess = (serviceSetID != null && serviceSetID.length() > 0) ? new WirelessAccess(serviceSetID, encryptionKey) : null; 
			}
			this.hostname = intent.getStringExtra(ZetaConnection.EXTRA_HOSTNAME);
			{
				final String location = intent.getStringExtra(ZetaConnection.EXTRA_LOCATION);
				this.location = (location == null) ? "" : location;
			}
			this.port = intent.getIntExtra(ZetaConnection.EXTRA_PORT, -1);
			this.secure = intent.getBooleanExtra(ZetaConnection.EXTRA_SECURE, false);
			this.sessionID = intent.getStringExtra(ZetaConnection.EXTRA_SESSION_ID);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * this() sets the defaults first, so port and location keep -1 and "" when the host string has
	 * none. A missing network-name, session or host field makes getString throw JSONException, so
	 * the network-name field must be present even when it is empty.
	 */
	public ZetaConnection(final JSONObject connectData) throws MalformedURLException, UnknownHostException, JSONException {
		this();
		Method.begin(connectData);
		try {
			{
				final String serviceSetID = connectData.getString(ScannerAPI.QR_CODE_JSON_FIELD_WIRELESS_SSID);
				this.wirelessAccess = (serviceSetID != null && serviceSetID.length() > 0) ? new WirelessAccess(serviceSetID, getEncryptionKey(connectData)) : null;
			}
			this.sessionID = connectData.getString(ScannerAPI.QR_CODE_JSON_FIELD_SESSION_ID);
			// setHTTPRoot sets secure, hostname, port and location, and throws if the host is
			// neither a valid IPv4 address nor a valid host name.
			this.setHTTPRoot(connectData.getString(ScannerAPI.QR_CODE_JSON_FIELD_HOST));
			Method.end();
		} catch (JSONException e) {
			throw Method.failed(e);
		} catch (MalformedURLException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		} catch (UnknownHostException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The key field is optional here: a missing field or an empty string both yield null.
	 */
	private String getEncryptionKey(final JSONObject connectData) {
		Method.begin(connectData);
		try {
			String encryptionKey;
			try {
				encryptionKey = connectData.getString(ScannerAPI.QR_CODE_JSON_FIELD_WIRELESS_KEY);
			} catch (JSONException e) {
				encryptionKey = null;
			} if (encryptionKey != null && encryptionKey.length() <= 0)
				encryptionKey = null;
			return Method.end(encryptionKey);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * A negative readTimeout switches to a HEAD request and falls back to READ_TIMEOUT_MILLIS. On
	 * any failure the half-opened connection is disconnected before the exception is rethrown, so
	 * callers only ever receive a connected object.
	 */
	private static HttpURLConnection getHTTPConnection(URL url, int connectTimeout, int readTimeout) throws IOException {
		Method.begin(url, connectTimeout, readTimeout);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
			connection.setConnectTimeout(connectTimeout);
			if (readTimeout < 0)
				// A negative read timeout requests the headers only, read with the usual timeout
				connection.setRequestMethod(HTTP_METHOD_HEAD);
			connection.setReadTimeout(readTimeout < 0 ? READ_TIMEOUT_MILLIS : readTimeout);
			connection.connect();
			return Method.end(connection);
		} catch (Exception e) {
			try {
				if (connection != null)
					connection.disconnect();
				throw e;
			} catch (IOException e1) {
				throw Method.failed(e1);
			} catch (RuntimeException e1) {
				throw Method.failed(e1);
			}
		}
	}

	@SneakyThrows
	private static HttpURLConnection getHTTPConnectionOK(URL url, int connectTimeout, int readTimeout) {
		Method.begin(url, connectTimeout, readTimeout);
		try {
			HttpURLConnection connection = null;
			// Starts at 401 so a fallback message exists even when getResponseCode itself throws
			// before assigning a value.
			int httpResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
			try {
				connection = getHTTPConnection(url, connectTimeout, readTimeout);
				if ((httpResponseCode = connection.getResponseCode()) != HttpURLConnection.HTTP_OK)
					throw new IOException();
				return Method.end(connection);
			} catch (IOException e) {
				if (connection != null) {
					connection.disconnect();
					throw new UnknownServiceException((connection.getResponseMessage() != null) ? connection.getResponseMessage() : Integer.toString(httpResponseCode));
				} else
					throw new UnknownServiceException(e.getMessage());
			}
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Returns only the status and always disconnects in finally, so the response body is never
	 * read; callers pass -1 to make this a HEAD request.
	 */
	private static int getResponseCode(URL url, int connectTimeout, int readTimeout) throws IOException {
		Method.begin(url, connectTimeout, readTimeout);
		HttpURLConnection connection = null;
		try {
			try {
				connection = getHTTPConnection(url, connectTimeout, readTimeout);
				return Method.end(connection.getResponseCode());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Builds location + path + "?" + the encoded parameters. The session entry is put into the
	 * caller's map itself, replacing any entry with the same key. HashMap iteration order decides
	 * the parameter order. For example, location "/api", session "abc" and no other parameters
	 * give "/api" + path + "?" + sessionKey=abc.
	 */
	private URL newURL(final String path, Map<String, String> parameters) throws MalformedURLException {
		Method.begin(path, parameters);
		try {
			if (parameters == null)
				parameters = new HashMap<String, String>(2);
			parameters.put(ScannerAPI.URL_PARAM_SESSION, this.sessionID);
			// The capacity is only a guess of about 30 characters per parameter plus the path; the
			// builder grows as needed.
			final StringBuilder APIRequest = new StringBuilder((parameters.size() + 1) * 30);
			if (this.location.length() > 0)
				APIRequest.append(this.location);
			APIRequest.append(path);
			APIRequest.append('?');
			{
				boolean firstTurn = true;
				for (final Map.Entry<String, String> parameter: parameters.entrySet()) {
					if (firstTurn) firstTurn = false;
					else APIRequest.append('&');
					try {
						APIRequest.append(URLEncoder.encode(parameter.getKey(), UTF_8));
						APIRequest.append('=');
						// A null value is sent as the NUL character, which URLEncoder encodes as
						// %00, rather than being left out.
						APIRequest.append(URLEncoder.encode((parameter.getValue() != null) ? parameter.getValue() : "\0", UTF_8));
					} catch (UnsupportedEncodingException e) {
						// Java requires every platform to support UTF-8, so this branch should not
						// occur in practice.
						throw new RuntimeException(e.getMessage(), e);
					}
				}
			}
			// With port -1 the URL uses the default port of the chosen scheme.
			return Method.end(new URL(this.secure ? HTTP_PROTOCOL_SECURE : HTTP_PROTOCOL_INTERCEPTABLE, this.hostname, this.port, APIRequest.toString()));
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Takes the host already split on dots with empty parts kept. One trailing empty part from a
	 * final dot is ignored. At least two labels must remain, the last must be letters only, and
	 * each earlier label is alphanumeric with single inner hyphens. For example, "scanner.lan" and
	 * "scanner.lan." pass, "localhost" fails with iMax 0, and "a..lan" fails on its empty middle
	 * label.
	 */
	private boolean testHostname(final String[] hostname) {
		Method.begin((Object)hostname);
		try {
			final Pattern domainPattern = Pattern.compile("[0-9A-Za-z]+(?:-[0-9A-Za-z]+)*");
			final Pattern domainTLDPattern = Pattern.compile("[A-Za-z]+");
			int iMax = hostname.length - 1;
			if ("".equals(hostname[iMax]))
				--iMax;
			if (iMax < 1)
				return Method.end(false);
			if (!domainTLDPattern.matcher(hostname[iMax]).matches())
				return Method.end(false);
			for (short i = 0; i < iMax; ++i)
				if (!domainPattern.matcher(hostname[i]).matches())
					return Method.end(false);
			return Method.end(true);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	private boolean testIP(final String[] hostname) {
		Method.begin((Object)hostname);
		try {
			if (hostname.length != 4)
				return false;
			final short[] ipNumber = new short[4];
			{
				short i = 0; do
					try {
						ipNumber[i] = Short.valueOf(hostname[i]);
					} catch (NumberFormatException e) {
						return false;
					}
				while (++i < 4);
			}
			{
				short i = 0; do
					if (ipNumber[i] < 0 || ipNumber[i] > 255)
						return false;
				while (++i < 4);
			}
			return Method.end(ipNumber[0] != 0 && ipNumber[0] != 127 && !(ipNumber[0] >= 224));
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Reads the whole body of a 200 response as one UTF-8 string and returns "" for an empty body.
	 * The finally block closes the scanner and the stream, then disconnects, whatever happened
	 * before.
	 */
	private static String urlToString(URL url, int connectTimeout, int readTimeout) throws IOException {
		Method.begin(url, connectTimeout, readTimeout);
		HttpURLConnection connection = null;
		InputStream gotContent = null;
		Scanner iterator = null;
		try {
			try {
				connection = getHTTPConnectionOK(url, connectTimeout, readTimeout);
				gotContent = connection.getInputStream();
				// "\\A" makes the whole stream a single token
				iterator = (new Scanner(gotContent, UTF_8)).useDelimiter("\\A");
				return Method.end(iterator.hasNext() ? iterator.next() : "");
			} finally {
				if (iterator != null)
					iterator.close();
				if (gotContent != null)
					try {
						gotContent.close();
					} catch (IOException e) {
						// Closing failures are ignored
					}
				if (connection != null)
					connection.disconnect();
			}
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Sends the device model as a parameter in a HEAD request and succeeds only on status 200.
	 */
	public boolean connect() throws SocketTimeoutException, UnknownHostException {
		Method.begin();
		try {
			try {
				final Map<String, String> parameters = new HashMap<String, String>(3);
				parameters.put(ScannerAPI.URL_PARAM_DEVICE, Build.MODEL);
				// The -1 read timeout makes getHTTPConnection send HEAD with the default read
				// timeout.
				return Method.end(getResponseCode(newURL(ScannerAPI.SEGMENT_CONNECT, parameters), CONNECT_TIMEOUT_MILLIS, -1) == HttpURLConnection.HTTP_OK);
			} catch (SocketTimeoutException|UnknownHostException e) {
				throw e; // The host is not reachable
			} catch (IOException|RuntimeException e) {
				return Method.end(false); // Any other failure means no connection
			}
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Compares all six fields with null-safe checks, matching the fields used by hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		Method.begin(obj);
		try {
			if (this == obj)
				return Method.end(true);
			if (obj == null)
				return Method.end(false);
			if (!(obj instanceof ZetaConnection))
				return Method.end(false);
			final ZetaConnection other = (ZetaConnection) obj;
			if (this.hostname == null) {
				if (other.hostname != null)
					return Method.end(false);
			} else if (!this.hostname.equals(other.hostname))
				return Method.end(false);
			if (this.location == null) {
				if (other.location != null)
					return Method.end(false);
			} else if (!this.location.equals(other.location))
				return Method.end(false);
			if (this.port != other.port)
				return Method.end(false);
			if (this.secure != other.secure)
				return Method.end(false);
			if (this.sessionID == null) {
				if (other.sessionID != null)
					return Method.end(false);
			} else if (!this.sessionID.equals(other.sessionID))
				return Method.end(false);
			if (this.wirelessAccess == null) {
				if (other.wirelessAccess != null)
					return Method.end(false);
			} else if (!this.wirelessAccess.equals(other.wirelessAccess))
				return Method.end(false);
			return Method.end(true);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * A non-200 status surfaces as UnknownServiceException, and a body that is not a JSON object
	 * surfaces as JSONException.
	 */
	public JSONObject getConfiguration() throws IOException, JSONException  {
		Method.begin();
		try {
			final URL url = newURL(ScannerAPI.SEGMENT_GET_STATUS, null);
			return Method.end(new JSONObject(urlToString(url, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS)));
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (JSONException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The returned connection has answered 200 and is still open; nothing here disconnects it, so
	 * the caller reads its stream and releases it. A negative readTimeout would turn the request
	 * into HEAD, which has no body.
	 */
	public java.net.HttpURLConnection getConnectionForImageByName(final String name, final int readTimeout) throws IOException {
		Method.begin(name, readTimeout);
		try {
			final Map<String, String> parameters = new HashMap<String, String>(3);
			parameters.put(ScannerAPI.URL_PARAM_IMAGE, name);
			return Method.end(getHTTPConnectionOK(newURL(ScannerAPI.SEGMENT_GET_IMAGE, parameters), CONNECT_TIMEOUT_MILLIS, readTimeout));
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Fetched like getConfiguration, but the body must parse as a JSON array.
	 */
	public JSONArray getImagesList() throws IOException, JSONException {
		Method.begin();
		try {
			return Method.end(new JSONArray(urlToString(newURL(ScannerAPI.SEGMENT_GET_IMAGES, null), CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS)));
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (JSONException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Returns null when no wireless access is set.
	 */
	public String getServiceSetID() {
		Method.begin();
		try {
			return Method.end((this.wirelessAccess != null) ? this.wirelessAccess.getServiceSetID() : null);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	public WirelessAccess getWirelessAccess() {
		Method.begin();
		try {
			return Method.end(this.wirelessAccess);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Uses the usual multiply-by-31 combination of all six fields; 1231 and 1237 are the same
	 * constants Boolean.hashCode uses.
	 */
	@Override
	public int hashCode() {
		Method.begin();
		try {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.hostname == null) ? 0 : this.hostname.hashCode());
			result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
			result = prime * result + this.port;
			result = prime * result + (this.secure ? 1231 : 1237);
			result = prime * result + ((this.sessionID == null) ? 0 : this.sessionID.hashCode());
			result = prime * result + ((this.wirelessAccess == null) ? 0 : this.wirelessAccess.hashCode());
			return Method.end(result);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Writes the extras that the Intent constructor reads back. A null hostname or session is
	 * skipped and reads back as null, while the key extra is written even when it is null.
	 */
	public void putAsExtrasTo(final Intent intent) {
		Method.begin(intent);
		try {
			if (this.wirelessAccess != null) {
				intent.putExtra(EXTRA_SERVICE_SET_ID, this.wirelessAccess.getServiceSetID());
				intent.putExtra(EXTRA_ENCRYPTION_KEY, this.wirelessAccess.getEncryptionKey());
			} if (this.hostname != null)
				intent.putExtra(EXTRA_HOSTNAME, this.hostname);
			if (this.sessionID != null)
				intent.putExtra(EXTRA_SESSION_ID, this.sessionID);
			intent.putExtra(EXTRA_SECURE, this.secure);
			intent.putExtra(EXTRA_PORT, this.port);
			intent.putExtra(EXTRA_LOCATION, this.location);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Sent as HEAD; the status code is ignored, so only a failure to connect or read the headers
	 * is reported.
	 */
	public void sendDisconnect() throws IOException {
		Method.begin();
		try {
			getResponseCode(newURL(ScannerAPI.SEGMENT_LOG_OUT, null), CONNECT_TIMEOUT_MILLIS, -1);
			Method.end();
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Reports the named image as saved through the image and state parameters, again as a HEAD
	 * request whose status is ignored.
	 */
	public void sendDownloadSuccess(final String name) throws IOException {
		Method.begin(name);
		try {
			Map<String, String> parameters = new HashMap<String, String>(4);
			parameters.put(ScannerAPI.URL_PARAM_IMAGE, name);
			parameters.put(ScannerAPI.URL_PARAM_IMAGE_STATE, ScannerAPI.URL_PARAM_IMAGE_STATE_SAVED);
			getResponseCode(newURL(ScannerAPI.SEGMENT_DOWNLOAD_SUCCESS, parameters), CONNECT_TIMEOUT_MILLIS, -1);
			Method.end();
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	public void sendSettings(final ZetaConfig zetaConfig) throws IOException {
		Method.begin(zetaConfig);
		try {
			// The map from zetaConfig.toMap() becomes the query and also receives the session
			// entry from newURL.
			getResponseCode(newURL(ScannerAPI.SEGMENT_SET_SETTINGS, zetaConfig.toMap()), CONNECT_TIMEOUT_MILLIS, -1);
			Method.end();
		} catch (IOException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	void setHTTPRoot(final String URL) throws MalformedURLException, UnknownHostException {
		Method.begin(URL);
		try {
			// Optional scheme, host, optional port and optional path
			final Matcher HTTPURL;
			{
				{
					final Pattern URLPattern = Pattern.compile("(?:[Hh][Tt]{2}[Pp]([Ss])?://)?([^/:]+)(?::(\\d+))?(/.*)?");
					HTTPURL = URLPattern.matcher(URL);
				} if (!HTTPURL.matches())
					throw new MalformedURLException();
			}
			// A missing scheme means plain http.
			this.secure = (HTTPURL.group(1) != null);
			{
				// The host must be a plain IPv4 address or a host name
				final String[] host = (this.hostname = HTTPURL.group(2)).split("\\.",-1);
				// secure and hostname are already assigned when this check throws
				// UnknownHostException.
				if (this.testIP(host)||this.testHostname(host)) {
					if (HTTPURL.group(3) != null)
						try {
							// A digit string too large for an int is rejected as malformed.
							this.port = Integer.parseInt(HTTPURL.group(3));
						} catch (NumberFormatException e) {
							throw new MalformedURLException();
						}
					// Trailing slashes are removed because newURL appends the path directly after
					// location, so a bare "/" becomes "".
					if (HTTPURL.group(4) != null) {
						String APIRoot = HTTPURL.group(4);
						while (APIRoot.endsWith("/"))
							APIRoot = APIRoot.substring(0, APIRoot.length() - 1);
						this.location = APIRoot;
					}
				}
				else throw new UnknownHostException();
			}
		} catch (MalformedURLException e) {
			throw Method.failed(e);
		} catch (RuntimeException e) {
			throw Method.failed(e);
		} catch (UnknownHostException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * The session ID is added to every URL that newURL builds, so it must be set before any
	 * request.
	 */
	public void setSessionID(final String sessionID) {
		Method.begin(sessionID);
		try {
			this.sessionID = sessionID;
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}

	/**
	 * Unlike the constructors, this creates WirelessAccess even for a null or empty network name.
	 */
	public void setWirelessAccess(final String serviceSetID, final String encryptionKey) {
		Method.begin(serviceSetID, encryptionKey);
		try {
			this.wirelessAccess = new WirelessAccess(serviceSetID, encryptionKey);
			Method.end();
		} catch (RuntimeException e) {
			throw Method.failed(e);
		}
	}
}
