// Stand-in for HMS's Task (not served): it works as the Google services Task stand-in does.
package com.huawei.hmf.tasks

typealias Task<T> = com.google.android.gms.tasks.Task<T>
