/*
 * Holds the string constants for talking to the scanner: the REST path segments, the query
 * parameter names and the value sent with them, plus the field names of the JSON payload read from
 * the QR code.
 */
package de.welvavan.zeta2mobile.connect;

/**
 	Konstants for the REST-API between zeta2 und zeta2mobile.
 */
class ScannerAPI {
	/**
	 * Path segments appended to the scanner's host address, one per operation.
	 */
	static final String SEGMENT_CONNECT = "/api/connect";
	static final String SEGMENT_GET_STATUS = "/api/getsettings";
	static final String SEGMENT_SET_SETTINGS = "/api/setsettings";
	static final String SEGMENT_GET_IMAGES = "/api/getfilelist";
	static final String SEGMENT_GET_IMAGE = "/api/getfile";
	static final String SEGMENT_DOWNLOAD_SUCCESS = "/api/setfilestate";
	static final String SEGMENT_LOG_OUT = "/api/disconnect";
	/**
	 * Query parameter names used with the segments above.
	 */
	static final String URL_PARAM_SESSION = "sessionid";
	static final String URL_PARAM_DEVICE = "device";
	static final String URL_PARAM_IMAGE_STATE = "state";
	static final String URL_PARAM_IMAGE = "name";
	/**
	 * Value sent in the state parameter.
	 */
	static final String URL_PARAM_IMAGE_STATE_SAVED = "saved";

	// These are consts for the json-format inside the QR code
	static final String QR_CODE_JSON_FIELD_WIRELESS_KEY = "NetworkKey";
	static final String QR_CODE_JSON_FIELD_WIRELESS_SSID = "ServiceSetIdentifier";
	static final String QR_CODE_JSON_FIELD_HOST = "Hostname";
	static final String QR_CODE_JSON_FIELD_SESSION_ID = "SessionID";

}
