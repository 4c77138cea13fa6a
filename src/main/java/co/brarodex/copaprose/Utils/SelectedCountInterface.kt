package co.brarodex.copaprose.Utils

/**
 * Told how many items a multi-select list has selected, each time the selection changes.
 */
interface SelectedCountInterface {
    fun onSelectedCountChange(size: Int)
}
