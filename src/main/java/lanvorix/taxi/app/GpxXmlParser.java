/*
 * Turns GPX text into a list of LatLng points in document order. A pull parser walks every event
 * up to the end of the document, and each trkpt, rtept or wpt start tag adds one point built from
 * its lat and lon attributes.
 */
package lanvorix.taxi.app;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the points of a GPX track or route (trkpt, rtept and wpt elements), in order.
 */
public class GpxXmlParser {

	public ArrayList<LatLng> parse(String gpx) throws XmlPullParserException, IOException {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(gpx));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// matches needs the whole tag name to equal one of the three names, so trk or trkseg
			// tags are skipped. A point tag without lat or lon makes parseDouble throw, and the
			// exception ends the whole parse.
			if (event == XmlPullParser.START_TAG && parser.getName().matches("trkpt|rtept|wpt")) {
				points.add(new LatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
						Double.parseDouble(parser.getAttributeValue(null, "lon"))));
			}
		}
		return points;
	}
}
