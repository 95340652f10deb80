package com.belvetec.ang.ui.main

/** Records a Skiki diagnostic event, as a detail event when a reason or elapsed time is given. */
internal fun MainViewModel.recordDiagnostic(code: String, detail: String?, elapsedMs: Long?) {
    // Either value alone selects the detail form, passing the other as null.
    if (detail == null && elapsedMs == null) dataSource.recordSkikiEvent(code) else dataSource.recordSkikiDetail(code, detail, elapsedMs)
}
