package org.syravex.app

// Only choice index 1 starts a scan.
internal class AddDeviceSheetScanChoice(val onScan: () -> Unit) : (Int) -> Unit {
    /**
     * Nothing removes repeats, so choosing index 1 again starts another scan.
     */
    override fun invoke(index: Int) { if (index == 1) onScan() } }
