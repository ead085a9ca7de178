package com.alibaba.android.arouter.routes

import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.torvizo.wkcast.activity.NormalBrowserActivity
import com.torvizo.wkcast.share.ShareActivity

/**
 * The route group "page", in the form ARouter's compiler writes it: the app's pages that carry an `@Route`.
 * CastApplication registers it at start.
 * */
public class `ARouter$$Group$$page` : IRouteGroup {
  public override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
    atlas["/page/normalbrowser"] = RouteMeta.build(RouteType.ACTIVITY, NormalBrowserActivity::class.java, "/page/normalbrowser", "page", null, -1, Int.MIN_VALUE)
    atlas["/page/share"] = RouteMeta.build(RouteType.ACTIVITY, ShareActivity::class.java, "/page/share", "page", null, -1, Int.MIN_VALUE)
  }
}
