// The cast helper injected into each page of the browser (served by WebViewFragment at JSMaster's
// injected-script path); it talks to the app through window.CASTAPI.
(function () {
    function videos() {
        return document.getElementsByTagName('video');
    }

    function videoSrc(video) {
        var src = video.currentSrc || video.src;
        if (!src && video.getElementsByTagName('source').length) {
            src = video.getElementsByTagName('source')[0].src;
        }
        return src;
    }

    window.playVideoInThisPage = function () {
        var list = videos();
        for (var i = 0; i < list.length; i++) {
            var src = videoSrc(list[i]);
            if (src) {
                CASTAPI.onCastVideoStart();
                list[i].pause();
                CASTAPI.castVideo(src);
                return;
            }
        }
        CASTAPI.onCastVideoFailure('no video');
    };

    window.replaceVideoDiv = function (message) {
        var text = String(message).replace(/\+/g, ' '); // the javascript: URL arrives decoded, with URLEncoder's +
        var list = videos();
        while (list.length) {
            var div = document.createElement('div');
            div.textContent = text;
            list[0].parentNode.replaceChild(div, list[0]);
        }
    };

    window.getFavicon = function () {
        var link = document.querySelector('link[rel~="icon"]');
        CASTAPI.setFavicon(link ? link.href : location.origin + '/favicon.ico');
    };

    var found = videos().length > 0;
    CASTAPI.onFindVideoTagResult(found);
    if (found) {
        CASTAPI.onVideoReady();
    }
})();
