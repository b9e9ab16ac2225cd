/*
 * Declares an activity with no members of its own; all of its behavior comes from BaseActivity.
 */
package video.reface.apr.deeplinks

import video.reface.apr.BaseActivity

class DeepLinkingActivity : BaseActivity()
