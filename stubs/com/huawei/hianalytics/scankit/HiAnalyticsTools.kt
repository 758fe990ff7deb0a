// Stand-in for a class of HMS Scan Kit (not served), there as Scan Kit's classes are in the app.
package com.huawei.hianalytics.scankit

class HiAnalyticsTools
