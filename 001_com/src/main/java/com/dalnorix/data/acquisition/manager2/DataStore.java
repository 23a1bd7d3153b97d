package com.dalnorix.data.acquisition.manager2;

import com.dalnorix.data.acquisition.errorreport.ErrorRecord;

/**
 * Keeps the batches that could not be sent, and sends them again on flushRecords.
 */
public interface DataStore {
    void add(ErrorRecord record);

    void flushRecords();
}
