/*
 * Empty callback for the available-signal request; any response and any failure are simply
 * ignored.
 */
package tw.com.solroro.groupnet

import tw.com.solroro.groupnet.Common.DisposableTokenCallback

/**
 * 主動送出 available signal 的簡化 callback。
 */
class AvailableSignalCallback : DisposableTokenCallback {
    override fun onResponse(jsonString: String) {
    }

    override fun onFailure() {
    }
}
