// Stand-in for ML Kit's Barcode (needs Google services): the value a code holds.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
