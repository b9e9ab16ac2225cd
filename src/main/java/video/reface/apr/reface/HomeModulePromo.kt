/*
 * Home module carrying a Promo as content, used for type "promo".
 */
package video.reface.apr.reface

class HomeModulePromo(type: String, id: Long, content: Promo) :
    HomeModule<Promo>(type, id, content)
