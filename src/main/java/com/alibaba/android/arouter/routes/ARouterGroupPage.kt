/*
 * Registers the app's pages with ARouter under the group "page", so a path such as "/page/share"
 * opens its activity, for example through RouterUtils.PageRouter.openPage. CastApplication adds
 * the group after ARouter.init, and loadInto writes each route into the table ARouter hands it.
 */
package com.alibaba.android.arouter.routes

import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.torvizo.wkcast.activity.NormalBrowserActivity
import com.torvizo.wkcast.pushlocalresource.PushLocalImageMainActivity
import com.torvizo.wkcast.pushlocalresource.PushLocalMusicActivity
import com.torvizo.wkcast.playcontrol.PlayControlActivity
import com.torvizo.wkcast.share.ShareActivity

/**
 * The route group "page", in the form ARouter's compiler writes it: the app's pages that carry an `@Route`.
 * CastApplication registers it at start.
 * */
public class `ARouter$$Group$$page` : IRouteGroup {
  /**
   * Each entry is keyed by its full path. A second put with the same path would replace the first.
   */
  public override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
    // The map pairs each extra name with ARouter's type code for it. ARouter uses the code to turn
    // a query value in the path into a typed extra. Pages passed null take no extras this way.
    atlas["/page/normalbrowser"] = RouteMeta.build(RouteType.ACTIVITY, NormalBrowserActivity::class.java, "/page/normalbrowser", "page", hashMapOf("allowDownload" to 0, "title" to 8, "targetUrl" to 8), -1, Int.MIN_VALUE)
    atlas["/page/playcontrol"] = RouteMeta.build(RouteType.ACTIVITY, PlayControlActivity::class.java, "/page/playcontrol", "page", null, -1, Int.MIN_VALUE)
    // Six named extras reach the share page. fromType carries a different type code from the other
    // five.
    atlas["/page/share"] = RouteMeta.build(RouteType.ACTIVITY, ShareActivity::class.java, "/page/share", "page", hashMapOf("shareUrl" to 8, "shareTitle" to 8, "shareMsg" to 8, "shareImg" to 8, "fromPage" to 8, "fromType" to 3), -1, Int.MIN_VALUE)
    atlas["/page/localimage"] = RouteMeta.build(RouteType.ACTIVITY, PushLocalImageMainActivity::class.java, "/page/localimage", "page", null, -1, Int.MIN_VALUE)
    atlas["/page/localmusic"] = RouteMeta.build(RouteType.ACTIVITY, PushLocalMusicActivity::class.java, "/page/localmusic", "page", null, -1, Int.MIN_VALUE)
  }
}
