/*
 * Turns XML property-list text or a byte stream into org.json objects by walking one XmlPullParser
 * recursively. Both entry points put the parser on the root start tag and pass it to parsePlist.
 * That method descends into parseDict, which calls parseArray, nested parseDict and the scalar
 * readers. The parser's position is the only shared state. Each parse method requires the parser
 * to sit on its element's start tag and returns with it on the matching end tag, so the caller's
 * next() moves past that element.
 */
package com.welmetix.json;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converts an XML property list into a {@link JSONObject}.
 */
public class PlistParser {
	// We don't use namespaces
	private static final String	NAMESPACE		= null;

	/**
	 * Tag names are compared with equals, so matching is case-sensitive and a tag such as "True"
	 * or "DICT" does not match any branch.
	 */
	public static final String	TAG_PLIST		= "plist";
	public static final String	TAG_DICT		= "dict";
	public static final String	TAG_KEY			= "key";
	public static final String	TAG_DATA		= "data";
	public static final String	TAG_INTEGER		= "integer";
	public static final String	TAG_REAL		= "real";
	public static final String	TAG_STRING		= "string";
	public static final String	TAG_DATE		= "date";
	public static final String	TAG_ARRAY		= "array";
	public static final String	TAG_TRUE		= "true";
	public static final String	TAG_FALSE		= "false";

	public JSONObject parseString( String xmlPlistText ) throws XmlPullParserException, IOException, JSONException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing off and NAMESPACE null, each require call checks only the
		// event type and the tag name.
		parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
		parser.setInput( new StringReader( xmlPlistText ) );
		// nextTag skips leading whitespace to reach the root start tag, and parsePlist throws
		// through require if that root is not plist.
		parser.nextTag();
		return parsePlist( parser );
	}

	/**
	 * Parses the stream and always closes it afterwards.
	 */
	public JSONObject parseStream( InputStream inputStream ) throws XmlPullParserException, IOException, JSONException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
			// A null encoding leaves the parser to detect the character encoding from the stream
			// itself.
			parser.setInput( inputStream, null );
			parser.nextTag();
			return parsePlist( parser );
		} finally {
			// This runs on success and on any thrown exception, so callers cannot read the stream
			// afterwards.
			inputStream.close();
		}
	}

	/**
	 * Returns the last top-level dict inside the plist element, or null if there is none.
	 */
	private JSONObject parsePlist( XmlPullParser parser ) throws XmlPullParserException, IOException, JSONException {
		JSONObject json = null;
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_PLIST );
		// parseDict consumes each dict through its end tag, so the END_TAG that stops this loop is
		// the one closing plist. A second top-level dict replaces the first in json.
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String tagName = parser.getName();
			if ( tagName.equals( TAG_DICT ) ) {
				json = parseDict( parser );
			}
		}
		return json;
	}

	/**
	 * Reads key/value pairs; a value is only stored when a key precedes it.
	 */
	public JSONObject parseDict( XmlPullParser parser ) throws IOException, XmlPullParserException, JSONException {
		JSONObject dict = new JSONObject();
		// key holds the most recent key text until a value element uses it.
		String key = null;
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_DICT );
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String tag = parser.getName();
			if ( tag.equals( TAG_KEY ) ) {
				// If two keys come in a row, the second overwrites the first and the first gets no
				// value.
				key = parseKey( parser );
			} else if ( key != null ) {
				if ( tag.equals( TAG_DATA ) ) {
					dict.put( key, parseDataElement( parser ) );
				} else if ( tag.equals( TAG_INTEGER ) ) {
					dict.put( key, parseInteger( parser ) );
				} else if ( tag.equals( TAG_STRING ) ) {
					dict.put( key, parseStringElement( parser ) );
				} else if ( tag.equals( TAG_DATE ) ) {
					dict.put( key, parseDate( parser ) );
				} else if ( tag.equals( TAG_REAL ) ) {
					dict.put( key, parseReal( parser ) );
				} else if ( tag.equals( TAG_ARRAY ) ) {
					dict.put( key, parseArray( parser ) );
				} else if ( tag.equals( TAG_DICT ) ) {
					dict.put( key, parseDict( parser ) );
				} else if ( tag.equals( TAG_TRUE ) || tag.equals( TAG_FALSE ) ) {
					// Boolean.valueOf on the tag name gives true for "true" and false for "false".
					// skipElement then consumes the empty element up to its end tag.
					dict.put( key, Boolean.valueOf( tag ) );
					skipElement( parser );
				}
				// Clearing the key means each key takes at most one value, so the next value needs
				// a new key element.
				key = null;
			}

		}
		return dict;
	}

	/**
	 * Only dict entries of an array are collected; other elements are skipped.
	 */
	private JSONArray parseArray( XmlPullParser parser ) throws IOException, XmlPullParserException, JSONException {
		JSONArray value = new JSONArray();
		
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_ARRAY );
		
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String tag = parser.getName();
			// For example, <array><string>a</string><dict/></array> yields [{}] because the string
			// element is skipped.
			if ( tag.equals( TAG_DICT ) ) {
				JSONObject dict = parseDict( parser );
				value.put( dict );
			} else {
				skipElement( parser );
			}
		}
		return value;
	}

	private String parseKey( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_KEY );
		// An empty <key/> gives the key "".
		String key = readText( parser );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_KEY );
		return key;
	}

	private String parseDataElement( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_DATA );
		String data = readText( parser );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_DATA );
		return data;
	}

	private int parseInteger( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_INTEGER );
		// Integer.valueOf gives -7 for "-7". It throws NumberFormatException for empty text, a
		// decimal point, or a value outside int range such as "2147483648".
		int integer = Integer.valueOf( readText( parser ) );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_INTEGER );
		return integer;
	}

	private double parseReal( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_REAL );
		// Double.valueOf gives 1.5 for "1.5" and 1000.0 for "1e3". Empty text throws
		// NumberFormatException.
		double real = Double.valueOf( readText( parser ) );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_REAL );
		return real;
	}

	private String parseStringElement( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_STRING );
		String string = readText( parser );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_STRING );
		return string;
	}

	private String parseDate( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, NAMESPACE, TAG_DATE );
		// The date comes back as its raw text, with no conversion.
		String date = readText( parser );
		parser.require( XmlPullParser.END_TAG, NAMESPACE, TAG_DATE );
		return date;
	}

	/**
	 * Returns the element's text (empty if it has none) and moves on to its end tag.
	 */
	private String readText( XmlPullParser parser ) throws IOException, XmlPullParserException {
		String result = "";
		// For <string>abc</string>, next returns TEXT "abc" and nextTag then lands on the end tag.
		// For <string/>, next returns END_TAG at once, so "" is returned with the parser already
		// where the caller's require expects it.
		if ( parser.next() == XmlPullParser.TEXT ) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Skips the current element including all nested elements.
	 */
	private void skipElement( XmlPullParser parser ) throws XmlPullParserException, IOException {
		// The depth count below assumes it starts on an open element.
		if ( parser.getEventType() != XmlPullParser.START_TAG ) {
			throw new IllegalStateException();
		}
		int depth = 1;
		// depth counts open elements. For <a><b/></a>, b's start raises it to 2, b's end lowers it
		// to 1, and a's end lowers it to 0, so the loop stops on a's end tag.
		while ( depth != 0 ) {
			switch ( parser.next() ) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

}
