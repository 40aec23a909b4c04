/*
 * Setting objects are collected through setSetting in the order they are added. getFile then
 * writes them all in one pass to a file in the internal cache dir and returns a FileInfo with its
 * name, absolute path and length. Nothing is cleared after a write, so a second getFile writes the
 * same settings again.
 */
package ir.pritevel.hesabdarplus.storage;

import android.content.Context;
import android.util.Xml;

import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.Setting;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes settings as an XML file (<settings><setting name="..">value</setting></settings>) in the
 * cache, to be uploaded.
 */
public class XmlOperation {
	private ArrayList<Setting> settings = new ArrayList<Setting>();

	public void setSetting(Setting setting) {
		settings.add(setting);
	}

	/**
	 * Writes <baseName>.xml; null when it can't be written.
	 */
	public FileInfo getFile(Context context, String baseName) {
		// For example, baseName "backup" gives backup.xml. FileOutputStream truncates a file that
		// is already there.
		File file = new File(Storage.getInternalCacheDir(context), baseName + ".xml");
		try {
			FileOutputStream out = new FileOutputStream(file);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "settings");
			for (Setting setting : settings) {
				xml.startTag(null, "setting");
				xml.attribute(null, "name", setting.name);
				// A null value is written as empty text. The name goes into the attribute as it
				// is.
				xml.text(setting.value == null ? "" : setting.value);
				xml.endTag(null, "setting");
			}
			xml.endTag(null, "settings");
			xml.endDocument();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must handle null, which means any step of the write threw.
			return null;
		}
		FileInfo info = new FileInfo();
		info.setName(file.getName());
		info.setPath(file.getAbsolutePath());
		// The length is read after the stream is closed, so it is the written size.
		info.setSize(file.length());
		return info;
	}
}
