package video.reface.apr.reface

/** Must update the app. */
class UpdateRequiredException : RefaceException()
