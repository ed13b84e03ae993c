/*
 * Reads one file out of a zip packaged in the assets. The archive is streamed entry by entry until
 * a name matches, and that entry is then copied into memory.
 */
package com.norbelix.mobile.lbs.mapres;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 地图资源加载器：从应用 assets 中的资源包（zip）读取一个资源文件。
 */
public class MapResLoader {

	/**
	 * Reads entry "name.ext" of the zip "zipName" in the assets; null when either is missing.
	 */
	public byte[] load(String zipName, String name, String ext) {
		// A null or empty extension means the name is used as given, so load("res.zip", "style",
		// null) looks for "style".
		String entryName = ext == null || ext.length() == 0 ? name : name + "." + ext;
		try {
			InputStream in = QHAppFactory.getContext().getAssets().open(zipName);
			ZipInputStream zip = new ZipInputStream(in);
			try {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					if (entry.getName().equals(entryName)) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = zip.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
						return out.toByteArray();
					}
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
