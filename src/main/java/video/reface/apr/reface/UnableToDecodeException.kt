package video.reface.apr.reface

/** The input could not be decoded. */
class UnableToDecodeException : RefaceException()
