/*
 * Offline position cache. update stores one shared record for every Wi-Fi and cell id in an
 * in-memory map and appends one tab-separated line per id to a private file. start reloads that
 * file into the map, and getLocation averages the records matching the current ids. Every entry
 * point is synchronized on the instance. start must run before lookups, since the map starts empty
 * and close empties it again.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;

import com.norbelix.mobile.lbs.location.ap.Util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线定位数据：记录网络定位成功时扫描到的热点（id@坐标类型）与位置，无网络时按热点查回位置。
 * 数据保存在应用私有目录的文本文件中，每行一个热点，超过大小限制时丢弃最旧的记录。
 */
final class OfflineLocation {

	private static final String FILE_NAME = "qhlocation_offline.txt";

	private static final class Entry {
		double lat, lng;
		float accuracy;
		long time;
		String coorType;
		String address;
	}

	private final File file;
	private final Map<String, Entry> entries = new HashMap<String, Entry>();
	/**
	 * Byte limit compared with the file length; trim rewrites the file down to three quarters of
	 * this value.
	 */
	private long fileSizeLimit = 1024 * 1024;
	/**
	 * Set by start and cleared by close, so repeated start calls load the file only once.
	 * clearFile leaves it set.
	 */
	private boolean started = false;

	private OfflineLocation(File file) {
		this.file = file;
	}

	static OfflineLocation make(Context context) {
		return new OfflineLocation(new File(context.getFilesDir(), FILE_NAME));
	}

	synchronized void start() {
		if (started) {
			return;
		}
		entries.clear();
		if (file.exists()) {
			BufferedReader r = null;
			try {
				r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
					// The -1 limit keeps trailing empty fields, so a line with an empty address
					// still splits into seven parts instead of being skipped.
					String[] f = line.split("\t", -1);
					// A damaged line, with too few fields or unparsable numbers, is skipped on its
					// own without ending the load.
					if (f.length < 7) {
						continue;
					}
					Entry e = new Entry();
					try {
						e.lat = Double.parseDouble(f[1]);
						e.lng = Double.parseDouble(f[2]);
						e.accuracy = Float.parseFloat(f[3]);
						e.time = Long.parseLong(f[4]);
					} catch (NumberFormatException ex) {
						continue;
					}
					e.coorType = f[5];
					e.address = f[6].length() > 0 ? f[6] : null;
					// A later line for the same id replaces the earlier one, and since update only
					// appends, the newest record wins.
					entries.put(f[0], e);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(r);
			}
		}
		started = true;
		Util.d("offline location loaded:" + entries.size());
	}

	synchronized void close() {
		entries.clear();
		started = false;
	}

	synchronized void setFileSizeLimit(long sizeLimit) {
		fileSizeLimit = sizeLimit;
		trim();
	}

	synchronized void clearFile() {
		entries.clear();
		if (file.exists() && !file.delete()) {
			Util.w("offline file not deleted");
		}
	}

	/**
	 * 按Wi-Fi热点查找，没有已知的Wi-Fi时再按基站查找；找到的热点位置取平均，精度取其中最大值。
	 * @return 找到位置时返回true，并写入out
	 */
	synchronized boolean getLocation(List<String> wids, List<String> cids, QHLocation out, boolean needAddress) {
		// Cells are consulted only when none of the Wi-Fi ids is known, so Wi-Fi and cell records
		// are never mixed in one average.
		List<Entry> found = find(wids);
		if (found.isEmpty()) {
			found = find(cids);
		}
		if (found.isEmpty()) {
			return false;
		}
		// Example: two matches at latitude 39.0 and 39.2 with accuracy 30 and 50 give latitude
		// 39.1 and accuracy 50. The address is the first non-null one in list order.
		double lat = 0, lng = 0;
		float accuracy = 0;
		String address = null;
		for (Entry e : found) {
			lat += e.lat;
			lng += e.lng;
			accuracy = Math.max(accuracy, e.accuracy);
			if (address == null) {
				address = e.address;
			}
		}
		out.setLatitude(lat / found.size());
		out.setLongitude(lng / found.size());
		out.setAccuracy(accuracy);
		out.setCoorType(found.get(0).coorType);
		out.setType(QHLocation.eLocation_Type_Offline);
		if (needAddress && address != null) {
			try {
				// A stored address that fails to parse is printed and dropped; the position is
				// still returned.
				out.setAddress(LocAddress.parseJosn(new JSONObject(address)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private List<Entry> find(List<String> ids) {
		List<Entry> found = new ArrayList<Entry>();
		if (ids != null) {
			for (String id : ids) {
				Entry e = entries.get(id);
				if (e != null) {
					found.add(e);
				}
			}
		}
		return found;
	}

	/**
	 * 记录这些热点位于location处，并追加写入文件。
	 */
	synchronized void update(List<String> wids, List<String> cids, QHLocation location) {
		Entry e = new Entry();
		e.lat = location.getLatitude();
		e.lng = location.getLongitude();
		e.accuracy = location.getAccuracy();
		e.time = System.currentTimeMillis();
		e.coorType = location.getCoorType() == null ? "" : location.getCoorType();
		e.address = location.getAddress() == null ? null : location.getAddress().toJson().toString();
		// Both lists must be non-null. Every id maps to the same Entry object, so all of them
		// share one timestamp and sort together in trim.
		List<String> ids = new ArrayList<String>(wids);
		ids.addAll(cids);
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			entries.put(id, e);
			line(sb, id, e);
		}
		write(sb.toString(), true);
		trim();
	}

	private static void line(StringBuilder sb, String id, Entry e) {
		sb.append(id).append('\t').append(e.lat).append('\t').append(e.lng).append('\t').append(e.accuracy)
				.append('\t').append(e.time).append('\t').append(e.coorType).append('\t')
				.append(e.address == null ? "" : e.address).append('\n');
	}

	/**
	 * 文件超过大小限制时重写文件，只保留最新的记录，直到不超过限制的3/4。
	 */
	private void trim() {
		// Example: with the default limit of 1048576, a larger file is rewritten newest-first,
		// stopping before the text would pass 786432 characters. Dropped ids also leave the map,
		// so the map and the file hold the same records.
		if (file.length() <= fileSizeLimit) {
			return;
		}
		List<Map.Entry<String, Entry>> list = new ArrayList<Map.Entry<String, Entry>>(entries.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Entry>>() {
			@Override
			public int compare(Map.Entry<String, Entry> a, Map.Entry<String, Entry> b) {
				return Long.compare(b.getValue().time, a.getValue().time);
			}
		});
		StringBuilder sb = new StringBuilder();
		StringBuilder one = new StringBuilder();
		Map<String, Entry> kept = new HashMap<String, Entry>();
		for (Map.Entry<String, Entry> me : list) {
			one.setLength(0);
			line(one, me.getKey(), me.getValue());
			if (sb.length() + one.length() > fileSizeLimit * 3 / 4) {
				break;
			}
			sb.append(one);
			kept.put(me.getKey(), me.getValue());
		}
		entries.clear();
		entries.putAll(kept);
		write(sb.toString(), false);
	}

	private void write(String text, boolean append) {
		Writer w = null;
		try {
			w = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			w.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(w);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
