package lv.sollevel.commonfeature.features.qr_scan.component

/** The bounding box of the best QR candidate in a frame, in its upright image's coordinates, and whether it was read. */
data class QrCandidate(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val hasRawValue: Boolean,
)
