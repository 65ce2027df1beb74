/*
 * Callback run when a search is cleared.
 */
package com.dorbero.transcriber.gui.adapters;

public interface ClearSearchListener {
    void onClearSearch();
}
