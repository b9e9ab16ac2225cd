/*
 * Pairs a platform string with an id for a user-data removal request.
 */
package video.reface.apr.reface

data class RemoveUserDataRequest(val platform: String, val id: String)
