package jdev;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the purchase progress in a record store of its own, one byte a record. A record that
 * does not exist reads as 0.
 */
public class RecordManager {

    private RecordStore store;

    public RecordManager() {
        try {
            store = RecordStore.openRecordStore("pay", true);
        } catch (Exception ex) {
        }
    }

    int readRecord(int id) {
        try {
            return store.getRecord(id)[0];
        } catch (Exception ex) {
            return 0;
        }
    }

    // The first record added to a new store gets id 1.
    void writeRecord(int id, int value) {
        byte[] data = new byte[]{(byte) value};
        try {
            if (store.getNumRecords() < id) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(id, data, 0, 1);
            }
        } catch (Exception ex) {
        }
    }

    void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
