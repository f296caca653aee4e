/*
 * Keeps string settings in one RMS record store, each record holding a key and then its value as
 * two UTF strings. get and put both locate a key's record through find, which scans every record
 * and compares its first string; put then overwrites that record or adds a new one. Failures are
 * swallowed: reads fall back to an empty string and writes are dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value settings kept in one RMS record store, one record per key.
 */
public final class SettingsStore {

	private RecordStore store;

	public SettingsStore(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
	}

	/**
	 * The value stored under key, or "" when there is none.
	 */
	public final String get(String key) {
		int id = find(key);
		if (id > 0) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				// Skips the stored key to reach the value.
				in.readUTF();
				return in.readUTF();
			} catch (Exception e) {
			}
		}
		return "";
	}

	public final void put(String key, String value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeUTF(value);
			byte[] record = bytes.toByteArray();
			int id = find(key);
			if (id > 0) {
				store.setRecord(id, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the id of the first record whose key matches, or 0 when none does or the scan fails;
	 * RMS record ids start at 1, so 0 never names a record.
	 */
	private int find(String key) {
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				if (in.readUTF().equals(key)) {
					records.destroy();
					return id;
				}
			}
			records.destroy();
		} catch (Exception e) {
		}
		return 0;
	}
}
