/*
 * Saves and reads one title string in record 1 of the "TitleData" record store, written with
 * writeUTF and read back with readUTF. Each method opens the store, works on it and closes it
 * again, keeping the handle in the shared rms field. A failed read comes back as an empty string,
 * and a missing store comes back as false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class scoreRecord {
	private RecordStore rms = null;
	byte[] recordData;

	public String getTitleData() {
		try {
			rms = RecordStore.openRecordStore("TitleData", false);
			// The store is opened without creating it, so a missing store throws and lands in the
			// catch; only record ID 1 is read.
			recordData = rms.getRecord(1);
		} catch (Exception recordstore) {
			recordData = null;
		}
		// 結束開啟記錄庫
		try {
			// If opening failed, rms still holds null or the store from an earlier call, and the
			// close error is ignored.
			rms.closeRecordStore();
		} catch (Exception fe) {
		}
		// If opening or reading fails, recordData is cleared, and a null makes decode return "".
		return decode(recordData);
	}

	public String decode(byte[] inputdata) {
		String Title = "";
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(inputdata);
			DataInputStream dis = new DataInputStream(bis);
			Title = dis.readUTF();
			dis.close();
			bis.close();
		} catch (Exception e) {
		}
		return Title;
	}

	// 判斷是不是有存檔
	public boolean isHaveSaveData() {
		boolean temp = false;
		try {
			// Opening with create set to false succeeds only if the store exists; record 1 itself
			// is not checked.
			rms = RecordStore.openRecordStore("TitleData", false);
			temp = true;
		} catch (Exception recordstore) {
			temp = false;
		}
		try {
			rms.closeRecordStore();
		} catch (Exception fe) {
		}
		return temp;
	}

	public void saveTitleData(String TitleName) {
		try {
			rms = RecordStore.openRecordStore("TitleData", true);
			recordData = encode(TitleName); // 編碼成byte
			// A next ID of 1 means nothing was ever added, so addRecord creates record 1; after
			// that, record 1 is overwritten in place.
			if (rms.getNextRecordID() == 1) {
				rms.addRecord(recordData, 0, recordData.length);
			} else {
				rms.setRecord(1, recordData, 0, recordData.length); // 指定覆寫第一筆資料
			}

		} catch (Exception recordstore) {
			recordstore.printStackTrace();
		}
		try {
			rms.closeRecordStore();
		} catch (Exception fe) {
		}
	}

	public byte[] encode(String Title) {
		byte[] result = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// writeUTF writes a two-byte length before modified UTF-8 bytes, so "ab" encodes to 4
			// bytes; decode reads the same format back.
			dos.writeUTF(Title);
			result = bos.toByteArray();
			dos.close();
			bos.close();
		} catch (Exception e) {
		}
		return result;
	}

	public void delRecord(String name) {
		try {
			// Removes the whole named store, not a single record; errors such as a missing store
			// are ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {

		}
	}
}
