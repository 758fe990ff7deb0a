// Stand-in for HMS Scan Kit's options and results (not served): every type is scanned.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor() {
    class Creator {
        fun setHmsScanTypes(type: Int) = this

        fun create() = HmsScanAnalyzerOptions()
    }
}

class HmsScan(val originalValue: String?) {
    companion object {
        const val ALL_SCAN_TYPE = 0
    }
}
