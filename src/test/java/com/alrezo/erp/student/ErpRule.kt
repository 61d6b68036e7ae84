package com.alrezo.erp.student

import org.junit.rules.ExternalResource

// Starts the ERP server stand-in and the AndroidKeyStore stand-in, and points the app at the server.
class ErpRule : ExternalResource() {
    lateinit var server: ErpServer

    override fun before() {
        FakeAndroidKeyStore.install()
        start()
    }

    fun start(port: Int = 0) {
        server = ErpServer(port)
        System.setProperty("alrezo.erp.url", server.url)
    }

    override fun after() {
        server.close()
        FakeAndroidKeyStore.uninstall()
    }
}
