/*
 * Home module with no content, used for any unrecognised type value.
 */
package video.reface.apr.reface

class HomeModuleUnknown(type: String, id: Long) : HomeModule<Unit>(type, id, Unit)
