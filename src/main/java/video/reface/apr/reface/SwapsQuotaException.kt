package video.reface.apr.reface

/** Denotes your swaps quota was reached. */
class SwapsQuotaException : RefaceException()
