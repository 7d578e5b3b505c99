package com.pellenex.medic.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the video server's file list (Get_FileList_Adi.aspx?FileList=ID).
 * Each element named by the constructor (the callers pass "App_Data") becomes one map; each
 * child element of it becomes one entry, its name the key and its text the value. The callers
 * take the Value of the entry whose Name is Stream_MajorFile_URL. The XML it reads:
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * &lt;NewDataSet&gt;
 *   &lt;App_Data&gt;
 *     &lt;Name&gt;Stream_MajorFile_URL&lt;/Name&gt;
 *     &lt;Value&gt;path/of/the/stream.mp4&lt;/Value&gt;
 *   &lt;/App_Data&gt;
 *   &lt;App_Data&gt;
 *     &lt;Name&gt;...&lt;/Name&gt;
 *     &lt;Value&gt;...&lt;/Value&gt;
 *   &lt;/App_Data&gt;
 * &lt;/NewDataSet&gt;
 * </pre>
 *
 * The root element's name is not read. Every App_Data must hold a Name (the callers compare it
 * without a null check).
 */
public class SaxHelper extends DefaultHandler {

	private String nodeName;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> map;
	private StringBuilder text = new StringBuilder();

	public SaxHelper(String nodeName) {
		this.nodeName = nodeName;
	}

	public ArrayList<HashMap<String, String>> getList() {
		return list;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (nodeName.equals(name(localName, qName))) {
			map = new HashMap<String, String>();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = name(localName, qName);
		if (nodeName.equals(name)) {
			list.add(map);
			map = null;
		} else if (map != null) {
			map.put(name, text.toString().trim());
		}
		text.setLength(0);
	}

	private String name(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}
}
