/*
 * Home module with HomeModuleCategoryContent as content, used for type "category".
 */
package video.reface.apr.reface

class HomeModuleCategory(
    type: String,
    id: Long,
    content: HomeModuleCategoryContent
) : HomeModule<HomeModuleCategoryContent>(type, id, content)
