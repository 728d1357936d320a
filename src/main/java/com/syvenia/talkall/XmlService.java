/*
 * Reads a UTF-8 XML stream and turns the trimmed text of each <string> element into one list
 * entry, in document order. Callers such as ViewContactInformation look entries up by code minus
 * one, so the order of elements in the XML defines the codes. Parser and stream errors propagate
 * to the caller.
 */
package com.syvenia.talkall;

import android.util.Xml;

import com.syvenia.db.Country;
import com.syvenia.db.Speak;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlService {
	private static final String TAG = "XmlService";
	public static List<Country> getCountries(InputStream xml) throws Exception{
		List<Country> country = null;
		Country p = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml,"UTF-8");
		int event = pullParser.getEventType();
		while(event!=XmlPullParser.END_DOCUMENT){
			switch(event){
				// The list is created when the start-of-document event is seen, which is the
				// parser's first event.
				case XmlPullParser.START_DOCUMENT:
					country = new ArrayList<Country>();
					break;
				case XmlPullParser.START_TAG:
					if("string".equals(pullParser.getName())){
						// nextText moves the parser to the element's end tag and throws if the
						// element contains child elements.
						String name = pullParser.nextText().trim();
						p = new Country();
						p.setCountry_name(name);
						country.add(p);
					}
					break;
				default:
					break;
			}
			event = pullParser.next();
		}
		return country;
	}
	
	/**
	 * Same parsing as getCountries, but produces Speak entries. Positions follow document order.
	 */
	public static List<Speak> getSpeaks(InputStream xml) throws Exception{
		List<Speak> speak = null;
		Speak p = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml,"UTF-8");
		int event = pullParser.getEventType();
		while(event!=XmlPullParser.END_DOCUMENT){
			switch(event){
				case XmlPullParser.START_DOCUMENT:
					speak = new ArrayList<Speak>();
					break;
				case XmlPullParser.START_TAG:
					if("string".equals(pullParser.getName())){
						// nextText moves the parser to the element's end tag and throws if the
						// element contains child elements.
						String name = pullParser.nextText().trim();
						p = new Speak();
						p.setSpeak_name(name);
						speak.add(p);
					}
					break;
				default:
					break;
			}
			event = pullParser.next();
		}
		return speak;
	}
}
