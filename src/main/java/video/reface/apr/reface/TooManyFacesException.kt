package video.reface.apr.reface

/** Too many faces detected. */
class TooManyFacesException : RefaceException()
