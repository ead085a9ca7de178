package com.torvizo.wkcast.share

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * ShareActivity's extras injector, written in the form ARouter's compiler generates (no annotation processor runs
 * here); an extra that is absent leaves the field's default.
 * */
public class `ShareActivity$$ARouter$$Autowired` : ISyringe {
  private var serializationService: SerializationService? = null
  public override fun inject(target: Any?) {
    serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
    val substitute: ShareActivity  = target as ShareActivity
    substitute.shareUrl = substitute.getIntent().getStringExtra("shareUrl") ?: substitute.shareUrl
    substitute.shareTitle = substitute.getIntent().getStringExtra("shareTitle") ?: substitute.shareTitle
    substitute.shareMsg = substitute.getIntent().getStringExtra("shareMsg") ?: substitute.shareMsg
    substitute.shareImg = substitute.getIntent().getStringExtra("shareImg") ?: substitute.shareImg
    substitute.fromPage = substitute.getIntent().getStringExtra("fromPage") ?: substitute.fromPage
    substitute.fromType = substitute.getIntent().getIntExtra("fromType", substitute.fromType)
  }
}
