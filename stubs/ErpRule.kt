/*
 * The host's part for the start command and the tests: starts the ERP server stand-in and the
 * AndroidKeyStore stand-in, points the app at the server, and removes both when it finishes.
 */
package com.alrezo.erp.student

import org.junit.rules.ExternalResource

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
