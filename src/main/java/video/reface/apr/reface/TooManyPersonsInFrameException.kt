package video.reface.apr.reface

/** Too many persons detected in the frame. */
class TooManyPersonsInFrameException : RefaceException()
