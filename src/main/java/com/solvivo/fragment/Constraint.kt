package com.solvivo.fragment

object Constraint {
    // The setting solvivo.serverUrl (a JVM system property) points the app at another backend.
    var serverUrl = System.getProperty("solvivo.serverUrl") ?: "https://editor.pano.example"
        /**
         * The setters are private, so only this object can change these values.
         */
        private set
    var WX_ID = "WX_APP_ID_PLACEHOLDER"
        private set
    var panoUrl = "http://view.pano.example/#/panoview/"
        private set
    /**
     * panoUrl without its scheme.
     */
    var urlBlock = "view.pano.example/#/panoview/"
        private set
    var findUrl = "https://editor.pano.example/webapp/"
        private set

    var defaultShareTitle = "示例全景精彩世界"
        private set
    var defaultShareDescribe = "我发现了一条精彩全景，快来看看吧！"
        private set
}
