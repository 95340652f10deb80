package com.belvetec.ang.handler

/** An import failure whose user-facing message is the string resource [resId]. */
class SkikiImportException(val resId: Int) : Exception("Skiki import failed ($resId)")
